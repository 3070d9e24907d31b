package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.file.task.GetSampleFileCSVTask;
import com.zoho.agent.datasource.file.task.UploadFileCSVTask;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's local file tasks (FILEDATASOURCE) on a CSV and a JSON file. */
@Timeout(120)
class FileTasksTest {

    @TempDir
    static Path dir;
    static AgentTaskRunner agent;
    static Path csv;
    static Path json;

    @BeforeAll
    static void start() throws Exception {
        agent = new AgentTaskRunner(dir);
        csv = Files.writeString(dir.resolve("sales.csv"), "region,amount\nnorth,10\nsouth,20\n");
        json = Files.writeString(dir.resolve("people.json"), "[{\"name\":\"ann\",\"age\":31},{\"name\":\"bob\",\"age\":42}]");
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
    }

    /** The file source as the server describes it: one module per file, settings as strings. */
    static FileDataSource source() throws Exception {
        FileCredential file = new FileCredential();
        file.setFileType("CSV");
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Files");
        FileDataSource source = new FileDataSource(80L, file, zr);
        source.setFileModules(List.of(module(FileModule.ModuleType.CSV, "801", csv, "Sales"),
                module(FileModule.ModuleType.JSON, "802", json, "People")));
        return source;
    }

    static FileModule module(FileModule.ModuleType type, String objId, Path path, String table) throws Exception {
        return new FileModule(type, new JSONObject().put("OBJID", objId).put("FILEPATH", path.toString()).put("FILETYPE", type.name())
                .put("REPORTSTABLENAME", table).put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1"));
    }

    @Test
    void sampleOfCsvAndJsonFile() throws Exception {
        JSONObject sample = agent.run(new GetSampleFileCSVTask(1001L, source())).get(0);
        assertEquals("SUCCESS", sample.getString("S"), sample.toString());
        JSONArray preview = sample.getJSONObject("R").getJSONArray("PREVIEW");
        assertTrue(preview.getJSONObject(0).getString("FILESTRING").startsWith("region,amount"), preview.toString());
        String people = preview.getJSONObject(1).getString("FILESTRING");
        assertTrue(people.contains("ann") && people.contains("42"), people);
    }

    @Test
    void csvAndJsonFileAreImportedToTheServer() throws Exception {
        JSONObject done = agent.run(new UploadFileCSVTask(1001L, source())).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        JSONArray result = done.getJSONObject("R").getJSONArray("RESULT");
        assertEquals(7, result.getJSONObject(0).getJSONObject("FILESTATUS").getInt("STATUS"), result.toString());
        assertEquals(7, result.getJSONObject(1).getJSONObject("FILESTATUS").getInt("STATUS"), result.toString());
        assertEquals(List.of("region,amount", "north,10", "south,20"), Files.readAllLines(agent.importedCsv("Files", "Sales").get(0)));
        List<String> people = Files.readAllLines(agent.importedCsv("Files", "People").get(0));
        assertEquals(3, people.size(), people.toString());
        assertTrue(people.get(1).contains("ann") && people.get(2).contains("bob"), people.toString());
    }

    static FileDataSource source(FileModule... modules) throws Exception {
        FileCredential file = new FileCredential();
        file.setFileType("CSV");
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Files");
        FileDataSource source = new FileDataSource(81L, file, zr);
        source.setFileModules(List.of(modules));
        return source;
    }

    @Test
    void htmlParquetAvroSpssAndSasFilesAreImported() throws Exception {
        Path html = Files.writeString(dir.resolve("stock.html"), "<html><body><table id=\"stock\"><tr><th>item</th><th>qty</th></tr>"
                + "<tr><td>pen</td><td>5</td></tr><tr><td>ink</td><td>7</td></tr></table></body></html>");
        Path parquet = dir.resolve("ids.parquet");
        MessageType schema = MessageTypeParser.parseMessageType("message ids { required int32 id; }");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new org.apache.hadoop.fs.Path(parquet.toUri())).withType(schema).build()) {
            writer.write(new SimpleGroupFactory(schema).newGroup().append("id", 1));
            writer.write(new SimpleGroupFactory(schema).newGroup().append("id", 2));
        }
        Path avro = dir.resolve("orders.avro");
        Schema order = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"},"
                + "{\"name\":\"skus\",\"type\":{\"type\":\"array\",\"items\":\"string\"}}]}");
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(order))) {
            writer.create(order, avro.toFile());
            GenericRecord record = new GenericData.Record(order);
            record.put("id", 9L);
            record.put("skus", List.of("A", "B"));
            writer.append(record);
        }
        Path spss = Path.of(getClass().getResource("/fileparser/people.sav").toURI());
        Path sas = Path.of(getClass().getResource("/fileparser/people.sas7bdat").toURI());
        FileModule htmlModule = module(FileModule.ModuleType.HTML, "811", html, "Stock");
        htmlModule.getJsonObject().put("SHEETNAME", "stock");

        JSONObject done = agent.run(new UploadFileCSVTask(1001L, source(htmlModule, module(FileModule.ModuleType.PARQUET, "812", parquet, "Ids"),
                module(FileModule.ModuleType.AVRO, "813", avro, "Orders"), module(FileModule.ModuleType.STATISTICAL, "814", spss, "Spss"),
                module(FileModule.ModuleType.STATISTICAL, "815", sas, "Sas")))).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        JSONArray result = done.getJSONObject("R").getJSONArray("RESULT");
        for (int i = 0; i < 5; i++) {
            assertEquals(7, result.getJSONObject(i).optJSONObject("FILESTATUS", new JSONObject()).optInt("STATUS"), result.toString());
        }
        assertEquals(List.of("item,qty", "pen,5", "ink,7"), Files.readAllLines(agent.importedCsv("Files", "Stock").get(0)));
        assertEquals(List.of("id", "1", "2"), Files.readAllLines(agent.importedCsv("Files", "Ids").get(0)));
        assertEquals(List.of("id,skus_0,skus_1", "9,A,B"), Files.readAllLines(agent.importedCsv("Files", "Orders").get(0)));
        assertEquals(List.of("id,name,score", "1.0,Ann,9.5", "2.0,Bob,7.0", "3.0,Cid,8.25"), Files.readAllLines(agent.importedCsv("Files", "Spss").get(0)));
        assertEquals(List.of("id,name,score", "1,Ann,9.5", "2,Bob,7", "3,Cid,8.25"), Files.readAllLines(agent.importedCsv("Files", "Sas").get(0)));
    }

    @Test
    void sampleOfEachSheetOfAnExcelBook() throws Exception {
        Path book = dir.resolve("book.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(book)) {
            for (String name : List.of("north", "south")) {
                Sheet sheet = workbook.createSheet(name);
                Row head = sheet.createRow(0);
                head.createCell(0).setCellValue("shop");
                head.createCell(1).setCellValue("sales");
                Row row = sheet.createRow(1);
                row.createCell(0).setCellValue(name + "-1");
                row.createCell(1).setCellValue(name.length());
            }
            workbook.write(out);
        }
        JSONObject sample = agent.run(new GetSampleFileCSVTask(1001L, source(module(FileModule.ModuleType.EXCEL, "821", book, "Book")))).get(0);
        assertEquals("SUCCESS", sample.getString("S"), sample.toString());
        JSONArray sheets = sample.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0).getJSONArray("SHEETSAMPLE");
        assertEquals(2, sheets.length(), sheets.toString());
        assertEquals("north", sheets.getJSONObject(0).getString("SHEETNAME"));
        assertEquals("shop,sales\nnorth-1,5\n", sheets.getJSONObject(0).getString("SHEETCSVDATA"));
        assertEquals("shop,sales\nsouth-1,5\n", sheets.getJSONObject(1).getString("SHEETCSVDATA"));
    }
}
