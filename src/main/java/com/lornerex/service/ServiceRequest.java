package com.lornerex.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * equals and hashCode are Object's, so two requests match only when they are the same instance.
 * WorkerServiceManager relies on this to merge repeat enqueues.
 */
public class ServiceRequest implements Parcelable {

    private RequestType type;
    private Bundle extras;
    private ExecutionOrder order;

    /**
     * Fields must be read in the same order writeToParcel writes them: type, extras, order.
     */
    private ServiceRequest(Parcel in) {
        type = (RequestType) in.readSerializable();
        extras = in.readBundle();
        order = (ExecutionOrder) in.readSerializable();
    }


    /**
     * Defaults to FIFO_PARALLEL with no extras.
     */
    public ServiceRequest(RequestType type) {
        this(type, null, ExecutionOrder.FIFO_PARALLEL);
    }


    /**
     * Builds a new ServiceRequest instance using a RequestType and a set of parameters
     * encapsulated by Bundle.
     */
    public ServiceRequest(RequestType type, Bundle extras) {
        this(type, extras, ExecutionOrder.FIFO_PARALLEL);
    }

    /**
     * Builds a new ServiceRequest instance using a RequestType and a set of parameters
     * encapsulated by Bundle and an order.
     */
    public ServiceRequest(RequestType type, Bundle extras, ExecutionOrder order) {
        this.type = type;
        // May be null.
        this.extras = extras;
        this.order = order;
    }

    /**
     * Builds a new ServiceRequest instance using a RequestType and an order
     */
    public ServiceRequest(RequestType type, ExecutionOrder order) {
        this(type, null, order);
    }


    public Bundle getExtras() {
        return extras;
    }


    public ExecutionOrder getOrder() {
        return order;
    }


    public RequestType getType() {
        return type;
    }


    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeBundle(extras);
        dest.writeSerializable(order);
    }


    /**
     * The order of execution for the requested task.
     */
    public enum ExecutionOrder {
        /**
         * All task are executed, one at a time in FIFO order.
         */
        FIFO_SEQUENTIAL,

        /**
         * Multiple tasks can be executed in parallel with a capped
         * number of threads.
         */
        FIFO_PARALLEL,

        /**
         * Multiple tasks can be executed in parallel with a capped
         * number of threads, the task are executed in LIFO order,
         * so the most recent task goes first.
         */
        LIFO_PARALLEL
    }

    public enum RequestType {
        REGISTER, UNREGISTER, SYNC, GET_COMMUNITY_SPOT, GET_COMMUNITY_LOG,
        GET_COMMUNITY_EXTENDED_INFO, GET_AVATAR, RESEND_PASSWORD, CHANGE_PASSWORD,
        TRIM_DISK_CACHE, GET_SPLASH_SCREEN, GET_PHOTO, MEDIA_SCAN,
        SUBMIT_PHOTOS, DELETE_PHOTOS, SLOW_SYNC
    }

    public static final Creator<ServiceRequest> CREATOR = new Creator<ServiceRequest>() {

        @Override
        public ServiceRequest createFromParcel(Parcel source) {
            return new ServiceRequest(source);
        }

        @Override
        public ServiceRequest[] newArray(int size) {
            return new ServiceRequest[size];
        }
    };
}
