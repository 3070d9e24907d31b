package com.zoho.waf.util.function;

/**
 * A Function whose apply may throw the exception E.
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	public R apply(T t) throws E;
}
