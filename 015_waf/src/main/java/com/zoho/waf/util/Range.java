package com.zoho.waf.util;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Closed range [lowerLimit, upperLimit] of comparable values (numbers, IPs as numbers, user ids).
 */
public class Range<T extends Comparable<? super T>> {

	private final T lowerLimit;
	private final T upperLimit;
	private final Comparator<? super T> comparator;

	/**
	 * @param comparator the order of the values; null for their natural order
	 */
	public Range(T lowerLimit, T upperLimit, Comparator<? super T> comparator) {
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.comparator = comparator != null ? comparator : Comparator.naturalOrder();
	}

	public static <T extends Comparable<? super T>> Range<T> createRange(T lowerLimit, T upperLimit, Comparator<? super T> comparator) {
		return new Range<>(lowerLimit, upperLimit, comparator);
	}

	public T getLowerLimit() {
		return lowerLimit;
	}

	public T getUpperLimit() {
		return upperLimit;
	}

	/**
	 * @return true when lowerLimit <= value <= upperLimit; a number of another class is compared by its value
	 */
	@SuppressWarnings("unchecked")
	public boolean contains(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Number && lowerLimit instanceof Number && value.getClass() != lowerLimit.getClass()) {
			BigDecimal input = new BigDecimal(value.toString());
			return new BigDecimal(lowerLimit.toString()).compareTo(input) <= 0 && input.compareTo(new BigDecimal(upperLimit.toString())) <= 0;
		}
		T input = (T) value;
		return comparator.compare(lowerLimit, input) <= 0 && comparator.compare(input, upperLimit) <= 0;
	}

	@Override
	public String toString() {
		return lowerLimit.equals(upperLimit) ? String.valueOf(lowerLimit) : lowerLimit + "-" + upperLimit;
	}
}
