/*
 * Runs ServiceRequest work off the main thread. onStartCommand reads the request from the start
 * Intent, submits a ServiceTask to one of three executors chosen by its ExecutionOrder, and
 * records the Future. Each task executes the request, reports the outcome to the caller's
 * ResultReceiver as a numeric code plus Bundle, then posts cleanupRunnable to the main thread. The
 * cleanup drops finished futures and, once none remain, schedules stopSelf a minute later. Any new
 * start cancels that stop.
 */
package com.lornerex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements a worker Service.
 * Each task is submitted using a starting Intent in the WorkerServiceManager
 * enqueue method. The Intent extras will contain both a ServiceRequest parcel and a ResultReceiver
 * for errors and success result.
 * <p/>
 * Depending on the request order, tasks run on a single thread, on a fixed pool of 4 threads
 * or on a pool of 4 threads fed in LIFO order. The service stops itself after a minute
 * without pending tasks.
 */
public class WorkerService extends Service {

    private ExecutorService singleThreadExecutor;
    private ExecutorService fixedThreadExecutor;
    private ExecutorService queuedExecutor;
    /**
     * Futures of submitted tasks not yet seen as done. They are read and changed only on the main
     * thread, by onStartCommand and cleanupRunnable, so the plain list takes no lock.
     */
    private ArrayList<Future<?>> pendingFutures;
    private Handler handler;

    private final Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {
            stopSelf();
        }
    };

    private final Runnable cleanupRunnable = new Runnable() {

        @Override
        public void run() {
            // this runnable must be run in the main thread
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                throw new IllegalStateException("This runnable can only be called in the Main thread!");
            }

            for (int i = 0; i < pendingFutures.size(); i++) {
                if (pendingFutures.get(i).isDone()) {
                    pendingFutures.remove(i);
                    // Steps back after a removal so the element shifted into slot i is also
                    // checked.
                    i--;
                }
            }
            if (pendingFutures.isEmpty()) {
                // 60000 ms, so the service stops a minute after the last pending task is seen as
                // done, unless another start arrives first.
                handler.postDelayed(stopRunnable, 60000);
            }
        }
    };


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        fixedThreadExecutor = Executors.newFixedThreadPool(4);
        // Core and maximum size are both 4. Once four threads are busy, further tasks wait in
        // taskQueue, whose offer puts them at the front.
        queuedExecutor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, taskQueue);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        // Android calls onCreate on the main thread, so this Handler runs posted runnables there
        // even when a worker thread posts them.
        handler = new Handler();
        pendingFutures = new ArrayList<Future<?>>();
    }


    @Override
    public void onDestroy() {
        // The pools' idle threads end with this instance; a later start creates new ones.
        singleThreadExecutor.shutdown();
        fixedThreadExecutor.shutdown();
        queuedExecutor.shutdown();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels a stop scheduled by cleanupRunnable so the service stays alive for the new
        // request.
        handler.removeCallbacks(stopRunnable);
        // With START_STICKY the system may restart the service with a null Intent, which this
        // check skips.
        if (intent != null && intent.getExtras() != null) {
            try {
                ServiceRequest request = (ServiceRequest) intent.getParcelableExtra("com.example.logger.service");
                Future<?> future;
                // FIFO_SEQUENTIAL, and any other order, goes to the single-thread executor, so
                // those tasks run one at a time in submission order.
                if (request.getOrder() == ServiceRequest.ExecutionOrder.LIFO_PARALLEL) {
                    future = queuedExecutor.submit(new ServiceTask(intent, this));
                } else if (request.getOrder() == ServiceRequest.ExecutionOrder.FIFO_PARALLEL) {
                    future = fixedThreadExecutor.submit(new ServiceTask(intent, this));
                } else {
                    future = singleThreadExecutor.submit(new ServiceTask(intent, this));
                }
                pendingFutures.add(future);
            } catch (ClassCastException e) {
                // requests with a wrong extra type are ignored
            }
        }
        return START_STICKY;
    }


    private final void handleIntent(Intent intent, Context context) {
        try {
            ServiceRequest request = (ServiceRequest) intent.getParcelableExtra("com.example.logger.service");
            ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("com.example.logger.receiver");
            try {
                // A null result still sends code 1, with an empty Bundle supplied by sendCode.
                RequestResult result = RequestHandler.execute(request, context);
                sendResult(receiver, result != null ? result.getBundle() : null);

            } catch (ErrorCodeException exception) {
                // Each checked failure has its own code and Bundle key: 400, 401 and 402.
                // WorkerServiceManager's ListenerRef.dispatch reads the same codes and keys, so
                // both sides must change together.
                sendConnectionError(receiver, exception);
            } catch (ResponseException exception) {
                sendDataError(receiver, exception);
            } catch (StatusException exception) {
                sendSerializationError(receiver, exception);
            }

        } catch (ClassCastException e) {
            // A wrong extra type is only logged, and the receiver gets no code for this request.
            e.printStackTrace();
        }
    }


    private void sendCode(ResultReceiver receiver, int resultCode, Bundle bundle) {
        // With no receiver in the Intent, the outcome is dropped without notice.
        if (receiver != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            receiver.send(resultCode, bundle);
        }
    }


    protected void sendResult(ResultReceiver receiver, Bundle bundle) {
        sendCode(receiver, 1, bundle);
    }


    protected void sendConnectionError(ResultReceiver receiver, ErrorCodeException exception) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.example.logger.keyConnectionException", exception);
        sendCode(receiver, 400, bundle);
    }


    protected void sendDataError(ResultReceiver receiver, ResponseException exception) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.example.logger.keyDataException", exception);
        sendCode(receiver, 401, bundle);
    }


    protected void sendSerializationError(ResultReceiver receiver, StatusException exception) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.example.logger.keySerException", exception);
        sendCode(receiver, 402, bundle);
    }

    private class ServiceTask implements Runnable {

        private final Intent intent;
        private Context context;


        public ServiceTask(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }


        @Override
        public void run() {
            handleIntent(intent, context);
            // Removing before posting leaves at most one cleanup queued, even when several tasks
            // finish close together.
            handler.removeCallbacks(cleanupRunnable);
            handler.post(cleanupRunnable);
        }
    }


    // new tasks are put at the head of the queue, so the latest runs first
    private final LinkedTaskQueue<Runnable> taskQueue = new LinkedTaskQueue<Runnable>() {

        @Override
        public boolean offer(Runnable object) {
            // ThreadPoolExecutor hands waiting tasks to its queue through offer, so overriding
            // this single method changes the order for queuedExecutor only.
            return offerFirst(object);
        }
    };

}
