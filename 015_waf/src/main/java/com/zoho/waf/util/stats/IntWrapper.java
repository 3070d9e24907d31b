package com.zoho.waf.util.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter of a stats field: atomic when it is shared by threads, plain otherwise.
 */
public abstract class IntWrapper {

	public abstract Integer get();

	public abstract void add(int value);

	/**
	 * @return count counters, all at 0
	 */
	public static IntWrapper[] getWrapper(boolean atomic, int count) {
		IntWrapper[] wrappers = new IntWrapper[count];
		for (int i = 0; i < count; i++) {
			wrappers[i] = atomic ? new AtomicIntWrapper() : new PlainIntWrapper();
		}
		return wrappers;
	}

	private static class AtomicIntWrapper extends IntWrapper {

		private final AtomicInteger value = new AtomicInteger();

		@Override
		public Integer get() {
			return value.get();
		}

		@Override
		public void add(int delta) {
			value.addAndGet(delta);
		}
	}

	private static class PlainIntWrapper extends IntWrapper {

		private int value;

		@Override
		public Integer get() {
			return value;
		}

		@Override
		public void add(int delta) {
			value += delta;
		}
	}
}
