package com.lornerex.service;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking deque; WorkerService offers its tasks at the head, so the newest runs first.
 */
public class LinkedTaskQueue<E> extends LinkedBlockingDeque<E> implements BlockingTaskQueue<E> {
}
