package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.file.task.GetSampleFileCSVTask;
import com.zoho.agent.datasource.file.task.UploadFileCSVTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
}
