package com.zoho.fileparser;

import com.zoho.fileparser.avro.AvroParser;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCode;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.json.normalized.JsonNormalizedParser;
import com.zoho.fileparser.parquet.ParquetParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;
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
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileParserTest {

    @TempDir
    Path dir;

    private Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void jsonDenormalisesNestedArraysIntoRows() throws Exception {
        Path json = write("orders.json", "[{\"id\":1,\"customer\":{\"name\":\"Ann\"},\"tags\":[\"x\",\"y\"],\"items\":[{\"sku\":\"A\",\"qty\":2},{\"sku\":\"B\",\"qty\":1}]},"
                + "{\"id\":2,\"customer\":{\"name\":\"Bob\"},\"items\":[]},{\"id\":3,\"customer\":{\"name\":\"Cy\"},\"items\":[{\"sku\":\"C\",\"qty\":5}]}]");
        StringWriter all = new StringWriter();
        JsonFileParser parser = new JsonFileParser(json.toString(), all);
        parser.convertToCSV();
        assertEquals("id,customer.name,tags_0,tags_1,items.sku,items.qty\n1,Ann,x,y,A,2\n1,Ann,x,y,B,1\n2,Bob,,,,\n3,Cy,,,C,5\n", all.toString());

        StringWriter sample = new StringWriter();
        new JsonFileParser(json.toString(), sample, 1).convertToCSV();
        assertEquals("id,customer.name,tags_0,tags_1,items.sku,items.qty\n1,Ann,x,y,A,2\n1,Ann,x,y,B,1\n", sample.toString());

        // the nodes chosen from a first parse, with their own names as headers
        List<String> nodes = parser.getParsedJSONNodesAsList();
        StringWriter chosen = new StringWriter();
        JsonFileParser chosenParser = new JsonFileParser(json.toString(), chosen);
        chosenParser.setJSONDataNodeMapSettings(true, List.of(nodes.get(0), nodes.get(4)), null);
        chosenParser.convertToCSV();
        assertEquals("id,sku\n1,A\n1,B\n2,\n3,C\n", chosen.toString());
    }

    @Test
    void jsonNormalisesIntoTablesThroughTheJsonParser() throws Exception {
        Path json = write("orders.json", "[{\"id\":1,\"items\":[{\"sku\":\"A\"},{\"sku\":\"B\"}]},{\"id\":2,\"items\":[{\"sku\":\"C\"}]}]");
        JsonNormalizedParser parser = new JsonNormalizedParser(json.toString(), 100, 500, -1);
        parser.initializeJSONNormParser();
        List<String> tables = parser.getNormTablesList();
        assertEquals(2, tables.size(), tables.toString());
        String items = Files.readString(Path.of(parser.parseSingleTableAndGetCSVFilePath(tables.stream().filter(t -> t.contains("items")).findFirst().get())));
        assertEquals(4, items.strip().split("\n").length, items);
        assertTrue(items.contains("A") && items.contains("C"), items);
        assertCode(ZFileParserErrorCodes.JSONPARSED_TABLE_NOTFOUND, () -> parser.parseSingleTableAndGetCSVFilePath("nosuchtable"));
    }

    @Test
    void xmlRowsBecomeCsvRowsWithTheirTextKept() throws Exception {
        String xml = "<orders><order id=\"1\"><name>Ann</name><code>007</code><price>1.50</price></order>"
                + "<order id=\"2\"><name>Bob</name><code>12</code><price>3</price></order></orders>";
        StringWriter all = new StringWriter();
        XmlFileParser parser = new XmlFileParser(new ByteArrayInputStream(xml.getBytes()), all, dir.toString());
        parser.convertToCSV();
        assertEquals("order,name,code,price\n1,Ann,007,1.50\n2,Bob,12,3\n", all.toString());
        assertEquals(4, parser.getParsedXmlNodesAsList().size());

        StringWriter sample = new StringWriter();
        new XmlFileParser(new ByteArrayInputStream(xml.getBytes()), sample, 1, dir.toString()).convertToCSV();
        assertEquals("order,name,code,price\n1,Ann,007,1.50\n", sample.toString());
    }

    @Test
    void xmlElementsWithSeveralAttributesKeepEachAttribute() throws Exception {
        String xml = "<items><item sku=\"A\" qty=\"2\"><name>n1</name></item><item sku=\"B\" qty=\"1\"><name>n2</name></item></items>";
        StringWriter all = new StringWriter();
        new XmlFileParser(new ByteArrayInputStream(xml.getBytes()), all, dir.toString()).convertToCSV();
        assertEquals("sku,qty,name\nA,2,n1\nB,1,n2\n", all.toString());
    }

    @Test
    void htmlTablesAreListedAndWrittenAsCsv() throws Exception {
        Path html = write("page.html", "<html><body><table id=\"people\"><tr><th>name</th><th>qty</th></tr><tr><td>Ann</td><td>2</td></tr>"
                + "<tr><td>Bob &amp; Co</td><td>1</td></tr></table><table><tr><td>x</td></tr></table></body></html>");
        HtmlFileParser parser = new HtmlFileParser(html.toString());
        assertEquals(List.of("people", "htmlTable_1"), parser.getListOfTables());
        StringWriter all = new StringWriter();
        parser.setHTMLTableNameForWriter("people", all);
        parser.convertToCSV();
        assertEquals("name,qty\nAnn,2\nBob & Co,1\n", all.toString());

        StringWriter sample = new StringWriter();
        HtmlFileParser sampleParser = new HtmlFileParser(html.toString(), 1);
        sampleParser.setHTMLTableNameForWriter("people", sample);
        sampleParser.convertToCSV();
        assertEquals("name,qty\nAnn,2\n", sample.toString());
    }

    @Test
    void htmlPagesWithAnRssElementAndRaggedRowsAreRead() throws Exception {
        Path html = write("feed.html", "<html><body><rss version=\"2.0\"><channel><title>t</title></channel></rss>"
                + "<table id=\"t\"><tr><th>a</th><th>b</th></tr><tr><td>1</td><td>2</td><td>3</td></tr></table></body></html>");
        HtmlFileParser parser = new HtmlFileParser(html.toString());
        assertEquals(List.of("t"), parser.getListOfTables());
        StringWriter json = new StringWriter();
        parser.setHTMLTableNameForWriter("t", json);
        parser.convertToJSON();
        assertEquals("[\n{\"a\":1,\"b\":2}\n]\n", json.toString());
    }

    @Test
    void excelSheetsOfXlsAndXlsxBecomeCsv() throws Exception {
        for (String name : List.of("book.xls", "book.xlsx")) {
            Path book = dir.resolve(name);
            try (Workbook workbook = name.endsWith("x") ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream out = Files.newOutputStream(book)) {
                Sheet sheet = workbook.createSheet("data");
                CellStyle dateStyle = workbook.createCellStyle();
                dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
                Object[][] rows = {{"name", "qty", "when", "secret"}, {"Ann", 2, 1, "p"}, {"Hid", 3, 2, "q"}, {"Bob", 1.5, 3, "r"}};
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < 4; c++) {
                        Object value = rows[r][c];
                        if (value instanceof String) {
                            row.createCell(c).setCellValue((String) value);
                        } else if (c == 2) {
                            row.createCell(c).setCellValue(new GregorianCalendar(2024, Calendar.JANUARY, (Integer) value));
                            row.getCell(c).setCellStyle(dateStyle);
                        } else {
                            row.createCell(c).setCellValue(((Number) value).doubleValue());
                        }
                    }
                }
                sheet.getRow(2).setZeroHeight(true);
                sheet.setColumnHidden(3, true);
                workbook.createSheet("empty");
                workbook.write(out);
            }
            assertEquals(List.of("data"), excelParser(book, -1).getListOfSheets(), name);

            StringWriter visible = new StringWriter();
            ExcelFileParser parser = excelParser(book, -1);
            parser.addSheetSettingsForWriter("data", false, false, new SimpleDateFormat("dd/MM/yyyy"), visible);
            parser.convertToCSV();
            assertEquals("name,qty,when\nAnn,2,01/01/2024\nBob,1.5,03/01/2024\n", visible.toString(), name);

            StringWriter sample = new StringWriter();
            ExcelFileParser sampleParser = excelParser(book, 2);
            sampleParser.addSheetSettingsForWriter("data", true, true, new SimpleDateFormat("yyyy/MM/dd"), sample);
            sampleParser.convertToCSV();
            assertEquals("name,qty,when,secret\nAnn,2,2024/01/01,p\n", sample.toString(), name);
        }
    }

    @Test
    void excelRowsWithEmptyCellsKeepTheirColumnsInCsvAndJson() throws Exception {
        for (String name : List.of("gaps.xls", "gaps.xlsx")) {
            Path book = dir.resolve(name);
            try (Workbook workbook = name.endsWith("x") ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream out = Files.newOutputStream(book)) {
                Sheet sheet = workbook.createSheet("data");
                Row hidden = sheet.createRow(0);
                hidden.createCell(0).setCellValue("note");
                hidden.setZeroHeight(true);
                String[][] rows = {{"a", "b", "c"}, {"x", "y", "z"}, {"p", null, "r"}};
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r + 1);
                    for (int c = 0; c < 3; c++) {
                        if (rows[r][c] != null) {
                            row.createCell(c).setCellValue(rows[r][c]);
                        }
                    }
                }
                workbook.write(out);
            }
            StringWriter csv = new StringWriter();
            ExcelFileParser csvParser = excelParser(book, -1);
            csvParser.addSheetSettingsForWriter("data", false, false, new SimpleDateFormat("dd/MM/yyyy"), csv);
            csvParser.convertToCSV();
            assertEquals("a,b,c\nx,y,z\np,,r\n", csv.toString(), name);

            StringWriter json = new StringWriter();
            ExcelFileParser jsonParser = excelParser(book, -1);
            jsonParser.addSheetSettingsForWriter("data", false, false, new SimpleDateFormat("dd/MM/yyyy"), json);
            jsonParser.convertToJSON();
            JSONArray parsed = new JSONArray(json.toString());
            assertEquals(2, parsed.length(), json.toString());
            assertEquals("r", parsed.getJSONObject(1).getString("c"), name);
        }
    }

    private ExcelFileParser excelParser(Path book, int rows) throws Exception {
        ExcelFileParser parser = new ExcelFileParser(new FileInputStream(book.toFile()), rows, -1);
        parser.setMinInflateRation(0.01);
        parser.setMIMEFileTypeFromFilePath(book.toString());
        return parser;
    }

    @Test
    void parquetRecordsBecomeCsv() throws Exception {
        Path file = dir.resolve("people.parquet");
        MessageType schema = MessageTypeParser.parseMessageType("message people { required int32 id; required binary name (UTF8); }");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new org.apache.hadoop.fs.Path(file.toUri())).withType(schema).build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(schema);
            writer.write(groups.newGroup().append("id", 1).append("name", "Ann"));
            writer.write(groups.newGroup().append("id", 2).append("name", "Bob"));
        }
        StringWriter all = new StringWriter();
        ParquetParser parser = new ParquetParser(file.toString(), all, dir.toString());
        parser.setJsonMaxFileSize(1000);
        parser.convertToCSV();
        // the record's fields pass through an unordered org.json object, so the columns come in either order
        assertTrue(List.of("id,name\n1,Ann\n2,Bob\n", "name,id\nAnn,1\nBob,2\n").contains(all.toString()), all.toString());

        StringWriter sample = new StringWriter();
        new ParquetParser(file.toString(), sample, 1, dir.toString(), -1).convertToCSV();
        assertTrue(List.of("id,name\n1,Ann\n", "name,id\nAnn,1\n").contains(sample.toString()), sample.toString());

        ParquetParser limited = new ParquetParser(file.toString(), new StringWriter(), dir.toString());
        limited.setJsonMaxFileSize(10);
        assertCode(ZFileParserErrorCodes.JSON_PARSER_FAILED, limited::convertToCSV);
    }

    @Test
    void avroRecordsWithNestedArraysBecomeCsv() throws Exception {
        Path file = dir.resolve("orders.avro");
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"},"
                + "{\"name\":\"day\",\"type\":{\"type\":\"int\",\"logicalType\":\"date\"}},{\"name\":\"note\",\"type\":[\"null\",\"string\"]},"
                + "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Item\",\"fields\":[{\"name\":\"sku\",\"type\":\"string\"}]}}}]}");
        Schema item = schema.getField("items").schema().getElementType();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            writer.create(schema, file.toFile());
            for (int id = 1; id <= 2; id++) {
                GenericRecord order = new GenericData.Record(schema);
                order.put("id", (long) id);
                order.put("day", 19723 + id);
                order.put("note", id == 1 ? "first" : null);
                List<GenericRecord> items = new ArrayList<>();
                for (String sku : id == 1 ? List.of("A", "B") : List.of("C")) {
                    GenericRecord line = new GenericData.Record(item);
                    line.put("sku", sku);
                    items.add(line);
                }
                order.put("items", items);
                writer.append(order);
            }
        }
        StringWriter all = new StringWriter();
        AvroParser parser = new AvroParser(file.toString(), all, dir.toString());
        parser.setAvroNodeSettings(false, null, null);
        parser.convertToCSV();
        assertEquals("id,day,note,items.sku\n1,2024-01-02,first,A\n1,2024-01-02,first,B\n2,2024-01-03,,C\n", all.toString());

        StringWriter sample = new StringWriter();
        new AvroParser(file.toString(), sample, 1, dir.toString(), -1).convertToCSV();
        assertEquals("id,day,note,items.sku\n1,2024-01-02,first,A\n1,2024-01-02,first,B\n", sample.toString());
    }

    @Test
    void spssAndSasFilesBecomeCsv() throws Exception {
        // SPSS numbers are written as doubles; parso gives whole SAS numbers as longs
        for (String[] file : new String[][]{{"people.sav", "1.0,Ann,9.5\n2.0,Bob,7.0\n", "3.0,Cid,8.25\n"}, {"people.sas7bdat", "1,Ann,9.5\n2,Bob,7\n", "3,Cid,8.25\n"}}) {
            Path path = Path.of(getClass().getResource("/fileparser/" + file[0]).toURI());
            for (int rows : new int[]{-1, 2}) {
                StringWriter out = new StringWriter();
                try (InputStream in = Files.newInputStream(path)) {
                    StatisticalParser parser = new StatisticalParser(in, out, rows);
                    parser.setMIMEFileTypeFromFilePath(path.toString());
                    parser.convertToCSV();
                }
                assertEquals("id,name,score\n" + file[1] + (rows == -1 ? file[2] : ""), out.toString(), file[0]);
            }
        }
    }

    @Test
    void sizeLimitsAndInvalidFilesGiveTheirCodes() throws Exception {
        Path json = write("rows.json", "[{\"a\":\"0123456789\"},{\"a\":\"0123456789\"}]");
        JsonFileParser jsonParser = new JsonFileParser(json.toString(), new StringWriter());
        jsonParser.setMaxFileSize(10);
        ZFileParserException sizeError = assertCode(ZFileParserErrorCodes.JSON_PARSER_FAILED, jsonParser::convertToCSV);
        assertTrue(causes(sizeError).contains("File size exceeded the limit."));
        assertCode(ZFileParserErrorCodes.JSON_PARSER_FAILED, new JsonFileParser(write("bad.json", "{\"a\": [1,").toString(), new StringWriter())::convertToCSV);

        XmlFileParser xmlParser = new XmlFileParser(new ByteArrayInputStream("<a><b><c>1</c>".getBytes()), new StringWriter(), dir.toString());
        assertCode(ZFileParserErrorCodes.XML_PARSER_FAILED, xmlParser::convertToCSV);

        Path book = dir.resolve("big.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(book)) {
            workbook.createSheet("s").createRow(0).createCell(0).setCellValue("a value longer than the limit");
            workbook.write(out);
        }
        ExcelFileParser excelParser = excelParser(book, -1);
        excelParser.addSheetSettingsForWriter("s", true, true, new SimpleDateFormat("dd/MM/yyyy"), new StringWriter());
        excelParser.setMaxFileSize(10);
        assertCode(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, excelParser::convertToCSV);
        Path fakeXlsx = write("fake.xlsx", "PK not really a zip");
        assertCode(ZFileParserErrorCodes.EXCEL_OOXML_PARSER_FAILED, new ExcelFileParser(Files.newInputStream(fakeXlsx), -1)::getListOfSheets);

        Path notAvro = write("bad.avro", "not an avro file");
        assertCode(ZFileParserErrorCodes.INVALID_AVRO_FILE, new AvroParser(notAvro.toString(), new StringWriter(), dir.toString())::convertToCSV);
        Path notParquet = write("bad.parquet", "not a parquet file");
        assertCode(ZFileParserErrorCodes.PARQUET_PARSER_FAILED, new ParquetParser(notParquet.toString(), new StringWriter(), dir.toString())::convertToCSV);
        Path notSpss = dir.resolve("bad.sav");
        Files.write(notSpss, "$FL2@(#) broken".getBytes());
        StatisticalParser spssParser = new StatisticalParser(Files.newInputStream(notSpss), new StringWriter());
        spssParser.setMIMEFileTypeFromFilePath(notSpss.toString());
        assertCode(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, spssParser::convertToCSV);
        assertCode(ZFileParserErrorCodes.UNABLE_TO_DETECT_FILETYPE, () -> FileParser.getMIMEFileTypeFromFilePath(json.toString()));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void jsonWhoseTopLevelValueIsAPlainValueFailsInsteadOfHanging() throws Exception {
        Path json = write("number.json", "42");
        assertCode(ZFileParserErrorCodes.JSON_PARSER_FAILED, new JsonFileParser(json.toString(), new StringWriter())::convertToCSV);
    }

    private static ZFileParserException assertCode(ZFileParserErrorCode code, Executable call) {
        ZFileParserException e = assertThrows(ZFileParserException.class, call);
        assertEquals(code.errorName, e.getzFileParserErrorCode().errorName);
        return e;
    }

    private static List<String> causes(Throwable e) {
        List<String> messages = new ArrayList<>();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.add(t.getMessage());
        }
        return messages;
    }
}
