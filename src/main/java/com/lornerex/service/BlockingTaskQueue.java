package com.lornerex.service;

import java.util.concurrent.BlockingQueue;

/**
 * This interface combines the {@link com.lornerex.service.TaskQueue} and {@link java.util.concurrent.BlockingQueue}
 * interfaces
 */
public interface BlockingTaskQueue<E> extends BlockingQueue<E>, TaskQueue<E> {

}
