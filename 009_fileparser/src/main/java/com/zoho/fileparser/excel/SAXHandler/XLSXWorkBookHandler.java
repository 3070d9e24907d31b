package com.zoho.fileparser.excel.SAXHandler;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XLSXWorkBookHandler extends DefaultHandler {

    private static final Logger LOGGER = Logger.getLogger(XLSXWorkBookHandler.class.getName());
    private final List<String> sheetNamesAsList = new ArrayList<>();
    private final XSSFReader reader;

    public XLSXWorkBookHandler(XSSFReader reader) {
        this.reader = reader;
    }

    public List<String> getSheetNamesAsList() {
        return sheetNamesAsList;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if ("sheet".equals(name)) {
            if (!checkIfSheetIsEmpty(attributes.getValue("name")))
                sheetNamesAsList.add(attributes.getValue("name"));
        }
    }

    private boolean checkIfSheetIsEmpty(String sheetName) {
        try {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Sheet XML never needs a DOCTYPE; refusing it blocks external entities
            saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader sheetParser = saxFactory.newSAXParser().getXMLReader();
            SheetContentHandler sheetHandler = new SheetContentHandler();
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                InputStream sheetStream = sheets.next();
                if (sheets.getSheetName().equals(sheetName)) {
                    sheetParser.setContentHandler(sheetHandler);
                    sheetParser.parse(new InputSource(sheetStream));
                    return sheetHandler.isEmpty();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, e, e.getMessage());
        }
        return true;
    }

    static class SheetContentHandler extends DefaultHandler {

        private boolean empty = true;
        private boolean inCell = false;
        private boolean inValue = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("c".equals(qName)) {
                inCell = true;
            } else if ("v".equals(qName) && inCell) {
                inValue = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inValue) {
                String value = new String(ch, start, length).trim();
                if (!value.isEmpty()) {
                    empty = false;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("c".equals(qName)) {
                inCell = false;
            } else if ("v".equals(qName)) {
                inValue = false;
            }
        }

        public boolean isEmpty() {
            return empty;
        }
    }
}
