package app.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that varies the number of worker threads depending on bandwidth.
 */
class AdaptiveThreadPool extends ThreadPoolExecutor {

	/**
	 * Creates a blocking queue for received tasks.
	 */
	AdaptiveThreadPool() {
		// The queue is unbounded, so the pool never grows past its core size; core and maximum
		// both start at 3 workers.
		super(3, 3, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue(), new PoolUtils.WorkerThreadFactory());
	}

	/**
	 * Keeps core and maximum equal, so exactly this many workers take tasks from the queue. The
	 * maximum is raised first, since the core size may never exceed it.
	 */
	private void setPoolSize(int size) {
		setMaximumPoolSize(Math.max(size, getMaximumPoolSize()));
		setCorePoolSize(size);
		setMaximumPoolSize(size);
	}

	/**
	 * Adjusts the number of communication threads based on the available bandwidth.
	 */
	void onNetworkChanged(NetworkInfo info) {
		if (info == null || !info.isConnectedOrConnecting()) {
			setPoolSize(3);
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					setPoolSize(1);
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					setPoolSize(2);
					break;
				default:
					setPoolSize(3);
			}
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI ||
				info.getType() == ConnectivityManager.TYPE_WIMAX ||
				info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			setPoolSize(4);
		} else {
			setPoolSize(3);
		}
	}

	@Override
	public Future<?> submit(Runnable task) {
		// Only NetworkTask instances are accepted; wrapping them makes each queued item comparable
		// by priority.
		PrioritizedFuture tracker = new PrioritizedFuture((NetworkTask) task);
		execute(tracker);
		return tracker;
	}

	private static final class PrioritizedFuture extends FutureTask<NetworkTask>
			implements Comparable<PrioritizedFuture> {

		private final NetworkTask task;

		public PrioritizedFuture(NetworkTask task) {
			super(task, null);
			this.task = task;
		}

		@Override
		public int compareTo(PrioritizedFuture o) {
			Loader.Priority p1 = task.getPriority();
			Loader.Priority p2 = o.task.getPriority();
			// A higher priority ordinal runs first: ordinals 2 and 0 give 0 - 2 = -2. Equal
			// priorities run in ascending sequence order.
			return p1 == p2 ? task.sequence - o.task.sequence : p2.ordinal() - p1.ordinal();
		}
	}
}
