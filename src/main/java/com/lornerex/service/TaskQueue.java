package com.lornerex.service;

import java.util.Queue;

/**
 * Queue interface extended by {@link BlockingTaskQueue}.
 */
public interface TaskQueue<E> extends Queue<E> {

}
