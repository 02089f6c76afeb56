/*
 * Single-method contract for service work: execute does the work and returns a Bundle or null.
 * getBundle calls execute again every time it is called, so the work runs once per call.
 */
package com.lornerex.service;

import android.os.Bundle;

/**
 * A request that runs when executed and gives the result bundle for the caller's listener.
 */
public interface RequestResult {

    Bundle execute();

    /**
     * Runs the request; WorkerService sends what it gives to the listener.
     */
    default Bundle getBundle() {
        return execute();
    }
}
