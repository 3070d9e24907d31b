package com.zoho.waf.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.zoho.waf.core.type.def.TypeDefinition;

/**
 * Static helpers to read ranges written as "lower-upper" (or a single value "n" for [n, n]) and write them back,
 * comma separated.
 */
public class RangeUtil {

	private static final Pattern RANGE_PATTERN = Pattern.compile("\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*(?:-\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*)?"); //No I18N

	/**
	 * @return the range of the given numeric type written in rangeStr
	 * @throws IllegalArgumentException if rangeStr is not a range or its lower limit is above its upper limit
	 */
	@SuppressWarnings("rawtypes")
	public static Range<?> createRange(String rangeStr, TypeDefinition.TYPE type) {
		String[] limits = parseLimits(rangeStr);
		String upperStr = limits[1] != null ? limits[1] : limits[0];
		Comparable lower = toNumber(limits[0], type), upper = toNumber(upperStr, type);
		if (lower.getClass() != upper.getClass()) {
			lower = Double.valueOf(limits[0]);
			upper = Double.valueOf(upperStr);
		}
		return newRange(lower, upper, rangeStr);
	}

	/**
	 * Integer range of the value named name: "lower-upper", "n" for [n, n], or "n-" for [n, n + extension].
	 * @param allowNegative false when a negative limit is invalid (like an index)
	 */
	@SuppressWarnings("unchecked")
	public static Range<Integer> createFixedRangeForInteger(String name, String rangeStr, int extension, boolean allowNegative) {
		String value = rangeStr.trim();
		String[] limits = value.endsWith("-") && value.length() > 1 ? new String[] { value.substring(0, value.length() - 1), null } : parseLimits(value);
		int lowerLimit = Integer.parseInt(limits[0].trim());
		int upperLimit = limits[1] != null ? Integer.parseInt(limits[1]) : (value.endsWith("-") ? lowerLimit + extension : lowerLimit);
		if (!allowNegative && lowerLimit < 0) {
			throw new IllegalArgumentException("Negative " + name + " range: " + rangeStr);
		}
		return newRange(lowerLimit, upperLimit, rangeStr);
	}

	public static String convertRangeToString(List<? extends Range<?>> ranges) {
		return ranges.stream().map(Range::toString).collect(Collectors.joining(","));
	}

	/**
	 * @return the ranges with the ones that overlap or touch merged into one, ordered by lower limit
	 */
	public static List<Range<?>> removeOverlappingRange(List<Range<?>> ranges) {
		List<Range<?>> sorted = new ArrayList<>(ranges);
		sorted.sort(Comparator.comparing(range -> toDecimal(range.getLowerLimit())));
		List<Range<?>> merged = new ArrayList<>();
		for (Range<?> range : sorted) {
			Range<?> last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && toDecimal(range.getLowerLimit()).compareTo(toDecimal(last.getUpperLimit())) <= 0) {
				if (toDecimal(range.getUpperLimit()).compareTo(toDecimal(last.getUpperLimit())) > 0) {
					merged.set(merged.size() - 1, extend(last, range));
				}
			}
			else {
				merged.add(range);
			}
		}
		return merged;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Range<?> extend(Range last, Range range) {
		return new Range(last.getLowerLimit(), range.getUpperLimit(), null);
	}

	private static BigDecimal toDecimal(Object number) {
		return new BigDecimal(number.toString());
	}

	private static String[] parseLimits(String rangeStr) {
		Matcher matcher = RANGE_PATTERN.matcher(rangeStr);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid range: " + rangeStr);
		}
		return new String[] { matcher.group(1), matcher.group(2) };
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Range newRange(Comparable lowerLimit, Comparable upperLimit, String rangeStr) {
		if (lowerLimit.compareTo(upperLimit) > 0) {
			throw new IllegalArgumentException("Invalid range, lower limit above upper limit: " + rangeStr);
		}
		return new Range(lowerLimit, upperLimit, null);
	}

	@SuppressWarnings("rawtypes")
	private static Comparable toNumber(String value, TypeDefinition.TYPE type) {
		switch (type) {
		case INT:
			return Integer.valueOf(value);
		case SHORT:
			return Short.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case BIGINT:
			return new BigInteger(value);
		default:
			return value.contains(".") ? (Comparable) Double.valueOf(value) : Long.valueOf(value);
		}
	}
}
