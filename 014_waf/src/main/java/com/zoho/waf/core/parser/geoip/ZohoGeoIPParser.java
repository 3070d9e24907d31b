package com.zoho.waf.core.parser.geoip;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.util.IPUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;

/**
 * Finds the location of an IPv4 address in the geo IP database: a CSV file of IPv4 ranges in ascending order,
 * one range a line: "ip_from","ip_to","country_code","country","region","city","latitude","longitude"
 * (ip_from / ip_to as numbers). The file is named by the system property {@value #GEOIP_DB_FILE}.
 * An address found in no range gets the country code "-" (unknown location).
 */
public class ZohoGeoIPParser extends Parser {

	private static final Logger LOGGER = Logger.getLogger(ZohoGeoIPParser.class.getName());

	public static final String GEOIP_DB_FILE = "waf.geoip.db.file";
	private static final String UNKNOWN = "-";

	private static volatile String loadedFile;
	private static volatile List<String[]> ranges = new ArrayList<>();

	private GeoIPDefinition geoIP;

	public ZohoGeoIPParser(String input) {
		super(input);
	}

	/**
	 * Looks up the input address; the result is read with {@link #getGeoIP()}.
	 *
	 * @return this parser
	 */
	@Override
	public ZohoGeoIPParser parse() throws ParseException {
		if (input == null || !IPUtil.isValidIP(input.trim())) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		String ip = input.trim();
		String[] range = null;
		if (IPUtil.isValidIPv4(ip)) {
			range = find(IPUtil.ipToLong(ip), getRanges());
		}
		if (range == null) {
			geoIP = new GeoIP(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, 0, 0);
		} else {
			geoIP = new GeoIP(value(range, 3), value(range, 2), value(range, 4), value(range, 5), toDouble(value(range, 6)), toDouble(value(range, 7)));
		}
		return this;
	}

	public GeoIPDefinition getGeoIP() {
		return geoIP;
	}

	private static String[] find(long ip, List<String[]> ranges) {
		int low = 0;
		int high = ranges.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			String[] range = ranges.get(mid);
			if (ip < Long.parseLong(range[0].trim())) {
				high = mid - 1;
			} else if (ip > Long.parseLong(range[1].trim())) {
				low = mid + 1;
			} else {
				return range;
			}
		}
		return null;
	}

	private static List<String[]> getRanges() throws ParseException {
		String file = System.getProperty(GEOIP_DB_FILE);
		if (file == null) {
			return ranges;
		}
		if (!file.equals(loadedFile)) {
			synchronized (ZohoGeoIPParser.class) {
				if (!file.equals(loadedFile)) {
					try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
						List<String[]> loaded = new ArrayList<>();
						String[] line;
						CSVParser parser = new CSVParser(reader);
						while ((line = parser.getLine()) != null) {
							if (line.length >= 3 && !line[0].trim().isEmpty() && Character.isDigit(line[0].trim().charAt(0))) {
								loaded.add(line);
							}
						}
						ranges = loaded;
						loadedFile = file;
					} catch (IOException | NumberFormatException e) {
						LOGGER.log(Level.SEVERE, "Geo IP database {0} could not be read: {1}", new Object[] {file, e.getMessage()});
						throw new ParseException(ParseErrorCode.PARSER_INITIALIZATION_FAILED, e);
					}
				}
			}
		}
		return ranges;
	}

	private static String value(String[] range, int index) {
		return index < range.length ? range[index] : null;
	}

	private static double toDouble(String value) {
		try {
			return value == null ? 0 : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
