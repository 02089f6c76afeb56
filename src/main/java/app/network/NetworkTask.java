/*
 * A Runnable network job with a priority fixed at construction and a sequence number that code in
 * this package may still change.
 */
package app.network;

/**
 * A download queued on the AdaptiveThreadPool; tasks of the same priority run in sequence order.
 */
abstract class NetworkTask implements Runnable {

	int sequence;
	private final Loader.Priority priority;

	NetworkTask(Loader.Priority priority, int sequence) {
		this.priority = priority;
		this.sequence = sequence;
	}

	Loader.Priority getPriority() {
		return priority;
	}
}
