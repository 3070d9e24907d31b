package com.zoho.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebFileConversionTest {

    @TempDir
    Path dir;

    private File convert(String name, String content, boolean xml) throws Exception {
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
        ZWebFileConversionMain conv = new ZWebFileConversionMain(1L << 20, 1L << 20, 100, 1000L);
        return xml ? conv.convertXMLToCSV(dir + "/", name, null, false, "out")
                : conv.convertJSONToCSV(dir + "/", name, false, null, "out");
    }

    @Test
    void nestedJsonRecordsDenormaliseIntoRows() throws Exception {
        // the second record brings a new key: the streaming pass starts again with all columns
        File csv = convert("in.json", "[{\"id\":1,\"user\":{\"name\":\"ann\"},\"tags\":[\"x\",\"y\"],\"orders\":[{\"no\":10},{\"no\":11}]},"
                + "{\"id\":2,\"user\":{\"name\":\"bob\"},\"orders\":[{\"no\":12,\"note\":\"late\"}]}]", false);
        assertEquals(List.of(List.of("id", "tags_0", "tags_1", "user.name", "orders.no", "orders.note"),
                List.of("1", "x", "y", "ann", "10", ""), List.of("1", "x", "y", "ann", "11", ""), List.of("2", "", "", "bob", "12", "late")),
                WebTestServer.csv(csv));
        assertFalse(Files.exists(dir.resolve("in.json")), "the converted input is deleted");
    }

    @Test
    void xmlIsConvertedToCsv() throws Exception {
        File csv = convert("in.xml", "<?xml version=\"1.0\"?><orders><order><id>1</id><item><sku>a</sku></item><item><sku>b</sku></item></order>"
                + "<order><id>2</id><item><sku>c</sku></item></order></orders>", true);
        assertEquals(List.of(List.of("orders.order.id", "orders.order.item.sku"), List.of("1", "a"), List.of("1", "b"), List.of("2", "c")),
                WebTestServer.csv(csv));
    }

    @Test
    void nullsInsideJsonArraysAreEmptyCells() throws Exception {
        File csv = convert("nulls.json", "[{\"id\":1,\"tags\":[\"x\",null,\"y\"]},{\"id\":2,\"tags\":[\"z\"]}]", false);
        assertEquals(List.of(List.of("id", "tags_0", "tags_1", "tags_2"), List.of("1", "x", "", "y"), List.of("2", "z", "", "")), WebTestServer.csv(csv));
    }

    @Test
    void jsonOverTheAllowedSizeFailsWithItsReason() throws Exception {
        Files.write(dir.resolve("big.json"), "[{\"id\":1,\"v\":\"0123456789012345678901234567890123456789\"}]".getBytes(StandardCharsets.UTF_8));
        ZWebFileConversionMain conv = new ZWebFileConversionMain(20L, 1L << 20, 100, 1000L);
        ZWebConnectorException e = assertThrows(ZWebConnectorException.class, () -> conv.convertJSONToCSV(dir + "/", "big.json", false, null, "out"));
        assertEquals(7206, e.getErrorCode());
        assertTrue(e.getCause() instanceof ZWebConnectorException, String.valueOf(e.getCause()));
    }
}
