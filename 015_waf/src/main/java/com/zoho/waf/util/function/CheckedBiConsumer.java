package com.zoho.waf.util.function;

/**
 * A BiConsumer whose accept may throw the exception E.
 */
@FunctionalInterface
public interface CheckedBiConsumer<T, U, E extends Exception> {

	public void accept(T t, U u) throws E;

	/**
	 * @return a consumer that does nothing
	 */
	public static <T, U, E extends Exception> CheckedBiConsumer<T, U, E> NULL() {
		return (t, u) -> {
		};
	}
}
