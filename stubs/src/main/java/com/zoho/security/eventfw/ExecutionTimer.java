// Stand-in for the Zoho security event framework's execution timer: the time since it was started.
package com.zoho.security.eventfw;

public class ExecutionTimer {

    private final long startNanos = System.nanoTime();

    public static ExecutionTimer startInstance() {
        return new ExecutionTimer();
    }

    public long getExecutionTimeInMillis() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
