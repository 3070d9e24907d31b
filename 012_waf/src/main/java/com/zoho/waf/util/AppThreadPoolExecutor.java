/*
 * Wraps the JDK ThreadPoolExecutor with a named thread factory and registers the pool with
 * MetricsManager under its name. Two options are fixed at construction. With task tracking on,
 * beforeExecute adds each task to a shared synchronized list and afterExecute removes it, so
 * getTasks shows what worker threads are running now. With blocking on rejection on, the
 * queue-size constructors pick a queue whose offer waits for space, so callers of execute stall
 * instead of being rejected.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.metrics.MetricsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppThreadPoolExecutor extends ThreadPoolExecutor
{
	/**
	 * Holds the tasks running while tracking is on; it is synchronized because every worker thread
	 * adds to it and removes from it.
	 */
	private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<>());
	
	private boolean maintainTaskList;
	
	private boolean blockOnRejection;
	
	private String poolName;
	
	/**
	 * ThreadPoolExecutor.execute hands tasks to the queue through offer, so a waiting offer makes
	 * a full pool block the submitting thread. Because execute adds threads beyond the core size
	 * only when offer returns false, such a pool grows past core only after an interrupted wait.
	 */
	private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E>
	{
		/**
		 * Creates an {@code OfferBlockedArrayBlockingQueue} with the given (fixed)
		 * capacity and default access policy.
		 *
		 * @param capacity
		 *            the capacity of this queue
		 */
		public OfferBlockedArrayBlockingQueue(int capacity)
		{
			super(capacity);
		}

		/**
		 * Waits until space is available instead of failing when the queue is full.
		 * 
		 * @param e
		 *            element to add
		 * @return false if interrupted while waiting
		 */
		@Override
		public boolean offer(E e)
		{
			try
			{
				put(e);
				return true;
			}
			catch (InterruptedException ie)
			{
				// Restores the interrupt flag for the caller; returning false lets execute try a
				// new thread or reject the task.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
	
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> queue, String poolName, boolean maintainTaskList)
	{
		this(corePoolSize, maximumPoolSize, keepliveTime, timeUnit, queue, poolName, maintainTaskList, false, false);
	}

	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> queue, String poolName, boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads)
	{
		super(corePoolSize, maximumPoolSize, keepliveTime, timeUnit, queue, CommonUtil.getThreadPoolFactory(poolName));
		if(preStartCoreThreads)
		{
			super.prestartAllCoreThreads();
		}
		this.poolName = poolName;
		this.maintainTaskList = maintainTaskList;
		this.blockOnRejection = blockOnRejection;
		MetricsManager.monitor(this, poolName);
	}
	
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads)
	{
		// Keep-alive for threads above the core size is fixed at 10 seconds, and the queue is
		// bounded by queueSize in both branches.
		this(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, blockOnRejection ? new OfferBlockedArrayBlockingQueue<>(queueSize) : new ArrayBlockingQueue<>(queueSize), poolName, maintainTaskList, blockOnRejection, preStartCoreThreads);
	}
	
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection)
	{
		this(corePoolSize, maximumPoolSize, queueSize, poolName, maintainTaskList, blockOnRejection, false);
	}
	
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean preStartCoreThreads)
	{
		this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, preStartCoreThreads); 
	}
	
	public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName)
	{
		this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, false); 
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		super.beforeExecute(t, r);
		if(maintainTaskList)
		{
			currentTasks.add(r);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		if(maintainTaskList)
		{
			currentTasks.remove(r);
		}
	}
	
	public List<Runnable> getTasks()
	{
		// This is a read-only view of the live list, not a snapshot, and it stays empty when
		// tracking is off.
		return Collections.unmodifiableList(currentTasks);
	}

	public boolean isTaskListMaintained()
	{
		return this.maintainTaskList;
	}
	
	public boolean isBlockOnRejection()
	{
		return this.blockOnRejection;
	}
	
	public String getPoolName()
	{
		return this.poolName;
	}
	
	public boolean isQueueFull()
	{
		// An unbounded queue reports Integer.MAX_VALUE remaining, so this is true only for a
		// bounded queue at capacity.
		return getQueue().remainingCapacity() <= 0; 
	}
}
