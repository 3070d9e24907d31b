package com.zoho.waf.util.function;

/**
 * A function of three arguments whose apply may throw the exception E.
 */
@FunctionalInterface
public interface TriCheckedFunction<A, B, C, R, E extends Exception> {

	public R apply(A a, B b, C c) throws E;
}
