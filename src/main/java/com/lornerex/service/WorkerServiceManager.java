/*
 * Sends ServiceRequests to WorkerService and fans each result out to registered listeners. enqueue
 * stores one RequestReceiver per request in the pending map and puts it, with the request, into
 * the start Intent. Later listeners for the same request attach to that receiver instead of
 * starting another run. The service answers through the receiver on the main thread; the receiver
 * removes the request from pending and dispatches the code to every listener. Each listener is
 * held through a weak reference, so registering does not keep it alive.
 */
package com.lornerex.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WorkerServiceManager {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static WorkerServiceManager instance;
    private final Context appContext;
    /**
     * ServiceRequest does not override equals or hashCode, so keys match only the same request
     * instance. A new request with identical contents starts a separate run.
     */
    private final HashMap<ServiceRequest, RequestReceiver> pending;


    private WorkerServiceManager(Context context) {
        // Keeps the application context, so the singleton holds no reference to the caller's own
        // context.
        appContext = context.getApplicationContext();
        pending = new HashMap<ServiceRequest, RequestReceiver>();
    }


    public static WorkerServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkerServiceManager(context);
        }
        return instance;
    }


    /**
     * Enqueues a request to be executed by the service.
     *
     * @param request  the request
     * @param listener can be null if result is not needed
     */
    public final void enqueue(ServiceRequest request, ResultListener listener) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null.");
        }

        // Enqueuing the same instance again only registers the listener; no second Intent is sent.
        if (pending.containsKey(request)) {
            // don't add another receiver
            addListener(listener, request);
            return;
        }

        RequestReceiver receiver = new RequestReceiver(request);
        pending.put(request, receiver);
        // The receiver must already be in pending, because addListener ignores requests it cannot
        // find there.
        addListener(listener, request);

        Intent intent = new Intent(appContext, WorkerService.class);
        intent.putExtra("com.example.logger.receiver", receiver);
        intent.putExtra("com.example.logger.service", request);
        appContext.startService(intent);
    }


    public final void removeListener(ResultListener listener) {
        // A null request detaches the listener from every pending request.
        removeListenerFor(listener, null);
    }


    public final void addListener(ResultListener listener, ServiceRequest request) {
        if (listener == null) {
            // nothing to do
            return;
        } else if (request == null) {
            throw new IllegalArgumentException("Request cannot be null.");
        }

        RequestReceiver receiver = pending.get(request);
        // Once a result has arrived the request is no longer in pending, so a listener added after
        // that is dropped and never called.
        if (receiver == null) {
            // useless to add a listener if no requests are being sent in
            // from this class.
            return;
        }
        receiver.addListener(new ListenerRef(listener));
    }


    public final void removeListenerFor(ResultListener listener, ServiceRequest request) {
        if (listener == null) {
            return;
        }
        // A fresh wrapper works as a lookup key because equality compares the wrapped listeners,
        // not the wrappers.
        ListenerRef ref = new ListenerRef(listener);
        if (request != null) {
            RequestReceiver receiver = pending.get(request);
            if (receiver != null) {
                receiver.removeListener(ref);
            }
        } else {
            Collection<RequestReceiver> receivers = pending.values();
            for (RequestReceiver receiver : receivers) {
                receiver.removeListener(ref);
            }
        }
    }

    private final class ListenerRef {

        private final WeakReference<ResultListener> listenerRef;
        private final int hash;


        private ListenerRef(ResultListener listener) {
            this.listenerRef = new WeakReference<ResultListener>(listener);
            // Uses the identity hash, matching the == test in equals, and stores it so the hash
            // stays fixed after the listener is collected.
            this.hash = System.identityHashCode(listener);
        }


        // two refs are equal when they point to the same live listener
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ListenerRef)) {
                return false;
            }
            ResultListener listener = listenerRef.get();
            // A wrapper whose listener was collected equals nothing, not even itself.
            return listener != null && listener == ((ListenerRef) other).listenerRef.get();
        }


        @Override
        public int hashCode() {
            return hash;
        }


        /**
         * Called by the {@link RequestReceiver}
         */
        private void dispatch(ServiceRequest request, int resultCode, Bundle data) {
            // onReceiveResult has already removed this request; repeating the removal has no
            // effect on a missing key.
            pending.remove(request);
            ResultListener listener = listenerRef.get();
            if (listener == null) {
                // listener is gone, nothing to return to.
                return;
            }

            // Codes and keys mirror WorkerService's send methods. Any other code is ignored, and a
            // missing Bundle entry reaches the listener as null.
            switch (resultCode) {
                case 1:
                    listener.onResult(request, data);
                    break;
                case 400:
                    listener.onConnectionError(request, (ErrorCodeException) data.getSerializable("com.example.logger.keyConnectionException"));
                    break;
                case 401:
                    listener.onDataError(request, (ResponseException) data.getSerializable("com.example.logger.keyDataException"));
                    break;
                case 402:
                    listener.onSerializationError(request, (StatusException) data.getSerializable("com.example.logger.keySerException"));
                    break;
            }
        }
    }

    private final class RequestReceiver extends ResultReceiver {

        private final ServiceRequest request;
        private final Set<ListenerRef> listeners;


        private RequestReceiver(ServiceRequest request) {
            // A main-looper Handler makes onReceiveResult, and therefore every listener callback,
            // run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.request = request;
            listeners = Collections.synchronizedSet(new HashSet<ListenerRef>());
        }


        private void addListener(ListenerRef listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }


        private void removeListener(ListenerRef listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }


        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Removing first lets a later enqueue of the same instance start a new run.
            pending.remove(request);
            // Iterating a synchronized set still needs a manual lock on it; addListener and
            // removeListener take the same lock.
            synchronized (listeners) {
                for (ListenerRef listener : listeners) {
                    listener.dispatch(request, resultCode, resultData);
                }
            }
        }

    }


    /**
     * Each listener gets exactly one call per result, the one matching its code, on the main
     * thread.
     */
    public interface ResultListener extends EventListener {

        public void onResult(ServiceRequest request, Bundle data);


        public void onConnectionError(ServiceRequest request, ErrorCodeException exception);


        public void onDataError(ServiceRequest request, ResponseException exception);


        public void onSerializationError(ServiceRequest request, StatusException exception);
    }

}
