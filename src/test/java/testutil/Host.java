package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerService;
import com.lornerex.service.WorkerServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the worker service: starts the service for each intent the app
 * sends, and lets the results reach the main thread.
 */
public class Host {

    private ServiceController<WorkerService> service;
    private int startId;

    /**
     * Runs the started services until done holds, failing after 20 seconds.
     */
    public void runUntil(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(WorkerService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no result in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Enqueues a request as the screens do and waits for its callback.
     */
    public Result request(ServiceRequest request) {
        Result result = new Result();
        WorkerServiceManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(request, result);
        runUntil(() -> result.kind != null);
        return result;
    }

    /**
     * The callback a request got: "result", "connection", "data" or "serialization".
     */
    public static class Result implements WorkerServiceManager.ResultListener {
        public String kind;
        public Bundle data;
        public RuntimeException error;

        @Override
        public void onResult(ServiceRequest request, Bundle data) {
            kind = "result";
            this.data = data;
        }

        @Override
        public void onConnectionError(ServiceRequest request, ErrorCodeException exception) {
            kind = "connection";
            error = exception;
        }

        @Override
        public void onDataError(ServiceRequest request, ResponseException exception) {
            kind = "data";
            error = exception;
        }

        @Override
        public void onSerializationError(ServiceRequest request, StatusException exception) {
            kind = "serialization";
            error = exception;
        }
    }
}
