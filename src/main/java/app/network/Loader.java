/*
 * Declares the priority levels for network tasks, in the order LOW, NORMAL, HIGH.
 */
package app.network;

/**
 * Loads over the network; a task of a higher priority ordinal runs first.
 */
class Loader {

	enum Priority {
		LOW, NORMAL, HIGH
	}
}
