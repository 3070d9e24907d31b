package com.zoho.waf.util.function;

/**
 * A BiFunction whose apply may throw any exception.
 */
@FunctionalInterface
public interface CheckedBiFunction<T, U, R> {

	public R apply(T t, U u) throws Exception;
}
