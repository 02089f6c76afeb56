/*
 * Thread factory for the network pool. Each worker lowers its own priority inside the wrapped run,
 * because setThreadPriority acts on the calling thread. Daemon status keeps the workers from
 * holding the JVM open.
 */
package app.network;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

class PoolUtils {

	/**
	 * Makes background-priority daemon threads for the network pool.
	 */
	static class WorkerThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(final Runnable r) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					r.run();
				}
			}, "network-worker");
			thread.setDaemon(true);
			return thread;
		}
	}
}
