/*
 * STAND-IN: replacement for the raweng background-task base class com.raweng.async.AsyncTaskBase,
 * which no registry serves. Same API as android.os.AsyncTask: onPreExecute runs on the calling
 * thread, doInBackground on a worker thread, onProgressUpdate/onPostExecute/onCancelled on the
 * main looper.
 */
package com.raweng.async;

import android.os.Handler;
import android.util.Log;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTaskBase<Params, Progress, Result> {

	/** The stage a task is in; each task runs once. */
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTaskBase #" + count.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	};

	/** Runs tasks in parallel. */
	public static final Executor THREAD_POOL_EXECUTOR;

	/** Runs tasks one at a time, in the order they were started (the default of execute). */
	public static final Executor SERIAL_EXECUTOR;

	static {
		ExecutorService pool = Executors.newCachedThreadPool(THREAD_FACTORY);
		THREAD_POOL_EXECUTOR = pool;
		SERIAL_EXECUTOR = new SerialExecutor(pool);
	}

	private final FutureTask<Result> future;
	private volatile Status status = Status.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean invoked = new AtomicBoolean();

	public AsyncTaskBase() {
		future = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				invoked.set(true);
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (RuntimeException e) {
					Log.e("AsyncTaskBase", "doInBackground failed", e);
					throw e;
				} finally {
					postResult(result);
				}
				return result;
			}
		}) {
			@Override
			protected void done() {
				// A task cancelled before its worker started never reaches call(): report it here.
				if (!invoked.get()) {
					postResult(null);
				}
			}
		};
	}

	private volatile Params[] params;

	/** A handler on the current main looper (looked up each time: test runners may replace it). */
	private static Handler handler() {
		return new Handler(Looper.getMainLooper());
	}

	private void postResult(final Result result) {
		handler().post(new Runnable() {
			@Override
			public void run() {
				finish(result);
			}
		});
	}

	private void finish(Result result) {
		if (status == Status.FINISHED) {
			return;
		}
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		status = Status.FINISHED;
	}

	public final Status getStatus() {
		return status;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		return future.get(timeout, unit);
	}

	public final AsyncTaskBase<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	public final AsyncTaskBase<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (status != Status.PENDING) {
			throw new IllegalStateException(status == Status.RUNNING
					? "Cannot execute task: the task is already running."
					: "Cannot execute task: the task has already been executed (a task can be executed only once)");
		}
		status = Status.RUNNING;
		onPreExecute();
		this.params = params;
		exec.execute(future);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			handler().post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	/** Hands tasks to the pool one at a time, in order. */
	private static final class SerialExecutor implements Executor {
		private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		private final Executor target;
		private Runnable active;

		SerialExecutor(Executor target) {
			this.target = target;
		}

		@Override
		public synchronized void execute(final Runnable r) {
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}
			});
			if (active == null) {
				scheduleNext();
			}
		}

		private synchronized void scheduleNext() {
			if ((active = tasks.poll()) != null) {
				target.execute(active);
			}
		}
	}
}
