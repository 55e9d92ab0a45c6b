// Stand-in for the host platform: a pool that runs submitted tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

	<T> Future<T> submit(Callable<T> task);

	/** Runs the task with ctx installed as the worker thread's request context. */
	<T> Future<T> submit(Callable<T> task, RequestContext ctx);
}
