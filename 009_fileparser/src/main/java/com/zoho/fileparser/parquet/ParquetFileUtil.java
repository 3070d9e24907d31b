/*
 * Turns one Parquet record, read as an example Group, into a JSONObject keyed by field name.
 * processField walks the schema's fields in order, recurses into nested groups, lifts values out
 * of list and map wrapper levels, and hands each leaf value to getPrimitiveData. getPrimitiveData
 * chooses a conversion by physical type and logical annotation: dates, times and timestamps become
 * UTC strings through the two timestamp helpers, while other numbers and booleans stay Java
 * values. The class keeps no state and every method is static.
 */
package com.zoho.fileparser.parquet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParquetFileUtil {

	private static final Logger LOGGER = Logger.getLogger(ParquetFileUtil.class.getName());

	/**
	 * Fills map in place. group must be a record of schema, because field i of the schema is read
	 * as field i of the group. A schema that is not a GroupType leaves map untouched.
	 */
	@SuppressWarnings({"unchecked","deprecation","null"})
	public static void processField(final JSONObject map, Group group, Type schema) throws Exception {
		if (schema instanceof GroupType) {
			GroupType groupType = (GroupType) schema;
			for (int i = 0; i < groupType.getFieldCount(); i++) {
				Type type = groupType.getType(i);
				String fieldName = type.getName();
				int repetitionCount = group.getFieldRepetitionCount(i);
				// An absent optional field, or a repeated one with no values, becomes JSON null
				// rather than being left out or becoming an empty array.
				if (repetitionCount == 0) {
					map.put(fieldName, JSONObject.NULL);
				} else if (type.isPrimitive()) {
					// Only a count above one gives an array, so a repeated primitive holding a
					// single value is written as a bare scalar.
					if (repetitionCount > 1) {
						JSONArray values = new JSONArray();
						for (int j = 0; j < repetitionCount; j++) {
							Object fieldData = getPrimitiveData(group,type,i,j);
							values.put(fieldData);
						}
						map.put(fieldName,values);
					} else {
						map.put(fieldName,getPrimitiveData(group,type,i,0));
					}
				} else if (type.getLogicalTypeAnnotation() != null && type.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation  || type.getRepetition() == Type.Repetition.REPEATED) {
					JSONArray values = new JSONArray();
					for (int j = 0 ; j <repetitionCount; j++) {
						if (type.isPrimitive()) {
							values.put(group.getValueToString(i,j));
						} else {
							Group subGroup = group.getGroup(i, j);
							JSONObject subfieldValues= new JSONObject();
							processField(subfieldValues,subGroup,subGroup.getType());
							// The nested record is reduced to the value under its wrapper key when
							// it has one of these keys. The keys are checked in this order, and
							// the first match wins even if other keys are present.
							if (subfieldValues.has("element")) {
								values.put(subfieldValues.get("element"));
							} else if (subfieldValues.has("list")) {
								values.put(subfieldValues.get("list"));
							} else if (subfieldValues.has("")) {
								values.put(subfieldValues.get(""));
							} else if (subfieldValues.has("array")) {
								values.put(subfieldValues.get("array"));
							} else {
								values.put(subfieldValues);
							}
						}
					}
					// A standard three-level list such as tags -> repeated group list -> element
					// first yields, at the list level, {"list":[v1,v2]}. Here that gives values
					// [[v1,v2]], a single array, so tags is written as [v1,v2].
					if (values.length() == 1 && values.get(0) instanceof JSONArray) {
						map.put(fieldName, values.get(0));
					} else {
						map.put(fieldName, values);
					}
				} else {
					// Covers the remaining groups, such as plain structs and maps. A map's
					// key_value level is lifted out the same way the list wrappers are above.
					JSONArray values = new JSONArray();
					for (int j = 0 ; j <repetitionCount; j++) {
						if (type.isPrimitive()) {
							values.put(group.getValueToString(i,j));
						} else {
							Group subGroup = group.getGroup(i, j);
							JSONObject subfieldValues= new JSONObject();
							processField(subfieldValues,subGroup,subGroup.getType());
							if (subfieldValues.has("key_value")) {
								values.put(subfieldValues.get("key_value"));
							} else {
								values.put(subfieldValues);
							}
						}
					}
					// A single nested object or array replaces the one-element array, so a
					// non-repeated struct is written as an object rather than [object].
					if (values.length() == 1 && (values.get(0) instanceof JSONObject || values.get(0) instanceof JSONArray)) {
						map.put(fieldName, values.get(0));
					} else {
						map.put(fieldName, values);
					}
				}
			}
		}
	}

	/**
	 * Reads value j of field i and converts it according to the physical type. Unannotated INT32,
	 * INT64, BOOLEAN, FLOAT and DOUBLE values keep their boxed Java type, while binary and every
	 * other type fall through to the group's string form.
	 */
	@SuppressWarnings({"unused"})
	private static Object getPrimitiveData(Group group, Type type, int i, int j) throws Exception {
		Object fieldValue = null;
		PrimitiveType.PrimitiveTypeName dataType = type.asPrimitiveType().getPrimitiveTypeName();
		switch (dataType) {
            case INT32:
                LogicalTypeAnnotation int32Annotation = type.getLogicalTypeAnnotation();
                // DATE on INT32 counts days from 1970-01-01, so 1 gives "1970-01-02".
                if (isDateType(int32Annotation)) {
                    fieldValue = LocalDate.ofEpochDay(group.getInteger(i, j)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } else if (isTimeType(int32Annotation)) {
                    // An INT32 TIME value is widened to long and formatted by the same routine as
                    // INT64 values.
                    fieldValue = handleInt64Timestamp(group.getInteger(i, j), int32Annotation);
                } else {
                    fieldValue = group.getInteger(i, j);
                }
                break;
            case INT64:
                LogicalTypeAnnotation logicalTypeAnnotation = type.getLogicalTypeAnnotation();
                if (isTimestampType(logicalTypeAnnotation) || isTimeType(logicalTypeAnnotation) || isDateType(logicalTypeAnnotation) ) {
                    long longTimeValue = group.getLong(i, j);
                    fieldValue = handleInt64Timestamp(longTimeValue, logicalTypeAnnotation);
                } else {
                    fieldValue = group.getLong(i, j);
                }
                break;
            case INT96:
                fieldValue = handleInt96Timestamp(group.getInt96(i,j).getBytes());
                break;
            case BOOLEAN:
                fieldValue = group.getBoolean(i, j);
                break;
            case FLOAT:
                fieldValue = group.getFloat(i, j);
                break;
            case DOUBLE:
                fieldValue = group.getDouble(i, j);
                break;
            case FIXED_LEN_BYTE_ARRAY:
            case BINARY:
            default:
                fieldValue = group.getValueToString(i, j);
                break;
        }
		return fieldValue;
	}

	/**
	 * Expects the INT96 layout: the first 8 bytes hold little-endian nanoseconds within the day,
	 * and the next 4 bytes hold a little-endian Julian day. With fewer than 12 bytes, getInt
	 * throws BufferUnderflowException.
	 */
	private static Object handleInt96Timestamp(byte[] binaryDate) {
		ByteBuffer nanosBuf = ByteBuffer.wrap(Arrays.copyOfRange(binaryDate, 0, 8));
		nanosBuf.order(ByteOrder.LITTLE_ENDIAN);
		long nanos = nanosBuf.getLong();

		ByteBuffer dateBuf = ByteBuffer.wrap(Arrays.copyOfRange(binaryDate, 8, binaryDate.length));
		dateBuf.order(ByteOrder.LITTLE_ENDIAN);
		int julianDay = dateBuf.getInt();  

		// 2440588 is the Julian day of 1970-01-01. Julian day 2440589 with 0 nanos therefore gives
		// 86400 seconds and "1970-01-02 00:00:00.000". The pattern drops any precision finer than
		// a millisecond.
		long seconds = (julianDay - 2440588L) * 86400L;  
		java.time.Instant instant = java.time.Instant.ofEpochSecond(seconds, nanos);
		LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
		java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		return dateTime.format(formatter);
	}

    /**
     * Scales the value to milliseconds since the epoch, then formats it in UTC: TIME as HH:mm:ss,
     * DATE as yyyy-MM-dd, and anything else as a full timestamp with milliseconds.
     */
    private static Object handleInt64Timestamp(long timestamp, LogicalTypeAnnotation logicalTypeAnnotation) {
        Object timeUnit = getTimestampUnit(logicalTypeAnnotation);
        isAdjustedToUTC(logicalTypeAnnotation);
        // MILLIS needs no scaling. Integer division drops the sub-millisecond part, so 1,500,000
        // MICROS becomes 1500 ms and "1970-01-01 00:00:01.500".
        if(timeUnit != null && timeUnit.toString().equalsIgnoreCase("MICROS")) {
        	timestamp= timestamp/1000;
        } else if (timeUnit != null && timeUnit.toString().equalsIgnoreCase("NANOS")) {
        	timestamp= timestamp/1000000;
        }
        java.time.Instant instant = java.time.Instant.ofEpochMilli(timestamp);
        // A time of day is treated as an offset from midnight 1970-01-01 UTC, so only the clock
        // part is kept, and the pattern drops its milliseconds.
        if (isTimeType(logicalTypeAnnotation)) {
        	LocalTime localTime = LocalDateTime.ofInstant(instant,ZoneOffset.UTC).toLocalTime();
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
			return localTime.format(formatter);
        } else if (isDateType(logicalTypeAnnotation)) {
        	LocalDate localDate = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate();
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
			return localDate.format(formatter);
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return dateTime.format(formatter);
    }

	/**
	 * Each of these three checks returns false for a null annotation, so unannotated columns never
	 * match.
	 */
	private static boolean isTimestampType(LogicalTypeAnnotation logicalTypeAnnotation) {
		return (logicalTypeAnnotation != null && logicalTypeAnnotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation);
	}

	private static boolean isTimeType(LogicalTypeAnnotation logicalTypeAnnotation) {
		return (logicalTypeAnnotation != null && logicalTypeAnnotation instanceof LogicalTypeAnnotation.TimeLogicalTypeAnnotation);
	}

	private static boolean isDateType(LogicalTypeAnnotation logicalTypeAnnotation) {
		return (logicalTypeAnnotation != null && logicalTypeAnnotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation);
	}

	/**
	 * For a TIME annotation returns its unit; otherwise casts the annotation to a TIMESTAMP
	 * annotation and returns that unit. The caller compares the unit by its name string.
	 */
	private static Object getTimestampUnit(LogicalTypeAnnotation logicalTypeAnnotation) {
		if (isTimeType(logicalTypeAnnotation)) {
			return ((LogicalTypeAnnotation.TimeLogicalTypeAnnotation) logicalTypeAnnotation).getUnit();
		} else {
			return ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) logicalTypeAnnotation).getUnit();
		}
	}

	private static boolean isAdjustedToUTC(LogicalTypeAnnotation logicalTypeAnnotation) {
		if (isTimeType(logicalTypeAnnotation)) {
			return ((LogicalTypeAnnotation.TimeLogicalTypeAnnotation) logicalTypeAnnotation).isAdjustedToUTC();
		} else {
			return ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) logicalTypeAnnotation).isAdjustedToUTC();
		}
	}

}
