/*
 * Turns a ServiceRequest into the RequestResult that will do its work, passing the context and the
 * request's extras where that object takes them. Nothing runs here despite the method's name; the
 * caller runs the returned object through execute or getBundle.
 */
package com.lornerex.service;

import android.content.Context;
import android.os.Bundle;

import app.sync.AvatarDownloadCommand;
import app.sync.ChangePasswordCommand;
import app.sync.CommandRequest;
import app.sync.CommunityLogsRequest;
import app.sync.CommunitySpotInfoRequest;
import app.sync.CommunitySpotRequest;
import app.sync.PendingPhotoDeleteTask;
import app.sync.PendingPhotoSyncTask;
import app.sync.PhotoRequest;
import app.sync.RegisterRequest;
import app.sync.ResetSyncFlagsCommand;
import app.sync.SplashSyncCommand;
import app.sync.SyncClientRequest;
import app.sync.UnregisterRequest;

import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.PhotoStorage;

/**
 * Makes the request that does the work of each request type.
 */
public class RequestHandler {

    public static RequestResult execute(ServiceRequest request, final Context context) {
        Bundle extras = request.getExtras();
        switch (request.getType()) {
            case REGISTER:
                return new RegisterRequest(context, extras);
            case UNREGISTER:
                return new UnregisterRequest(context, extras);
            case SYNC:
                return new SyncClientRequest(context, extras);
            case GET_COMMUNITY_SPOT:
                return new CommunitySpotRequest(context, extras);
            case GET_COMMUNITY_LOG:
                return new CommunityLogsRequest(context, extras);
            case GET_COMMUNITY_EXTENDED_INFO:
                return new CommunitySpotInfoRequest(context, extras);
            case GET_AVATAR:
                return new AvatarDownloadCommand(context, extras);
            case RESEND_PASSWORD:
                // RESEND_PASSWORD gets a CommandRequest built from the context alone, so the
                // request's extras are not passed on.
                return new CommandRequest(context);
            case CHANGE_PASSWORD:
                return new ChangePasswordCommand(context, extras);
            case GET_SPLASH_SCREEN:
                return new SplashSyncCommand(context, extras);
            case GET_PHOTO:
                return new PhotoRequest(context, extras);
            case SUBMIT_PHOTOS:
                return new PendingPhotoSyncTask(context);
            case DELETE_PHOTOS:
                return new PendingPhotoDeleteTask(context);
            case SLOW_SYNC:
                return new ResetSyncFlagsCommand(context, extras);
            case TRIM_DISK_CACHE:
                // The two inline cases are lambdas, which works because RequestResult has a single
                // abstract method. Both return a null bundle.
                return () -> {
                    CacheManager.getInstance(context).trim();
                    return null;
                };
            default:
                // Any type without its own case above falls through to a PhotoStorage folder scan.
                return () -> {
                    new PhotoStorage(context).scanFolder();
                    return null;
                };
        }
    }
}
