// Stand-in for the host platform: thread pools of daemon threads, and fire-once tasks that carry the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
	private static final Log LOG = LogFactory.getLog(ThreadPools.class);
	private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemons("once"));
	private static final Object ONCE_LOCK = new Object();
	private static int runningOnce;

	/** Up to max daemon threads (idle ones end after a minute); tasks beyond max wait in a queue. */
	public static ThreadPool newCachedThreadPool(String name, int core, int max) {
		int size = Math.max(1, Math.max(core, max));
		ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), daemons(name));
		executor.allowCoreThreadTimeOut(true);
		return new ThreadPool() {
			@Override
			public <T> Future<T> submit(Callable<T> task) {
				return executor.submit(task);
			}

			@Override
			public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
				return executor.submit(() -> {
					RequestContext.set(ctx);
					try {
						return task.call();
					} finally {
						RequestContext.set(null);
					}
				});
			}
		};
	}

	/** Runs the task once, asynchronously, under a copy of the caller's request context. */
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		RequestContext ctx = RequestContext.get().copy();
		synchronized (ONCE_LOCK) {
			runningOnce++;
		}
		ONCE.execute(() -> {
			String threadName = Thread.currentThread().getName();
			Thread.currentThread().setName(name);
			RequestContext.set(ctx);
			try {
				task.run();
			} catch (RuntimeException e) {
				LOG.error(name + " failed", e);
			} finally {
				RequestContext.set(null);
				Thread.currentThread().setName(threadName);
				synchronized (ONCE_LOCK) {
					runningOnce--;
					ONCE_LOCK.notifyAll();
				}
			}
		});
	}

	/** Stand-in internal (for the tests): waits until every task started by executeOnceIncludeRequestContext has ended; false on timeout. */
	public static boolean awaitOnceTasks(long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (ONCE_LOCK) {
			while (runningOnce > 0) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					ONCE_LOCK.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
	}

	private static ThreadFactory daemons(String name) {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
