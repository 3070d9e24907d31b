package com.zoho.waf.util.wrapper;

/**
 * Base of the objects compared by value through equal and hash (the subclasses build their hash on Object's hashCode).
 */
public abstract class KeyBase {

	public abstract boolean equal(Object o);

	public abstract int hash();
}
