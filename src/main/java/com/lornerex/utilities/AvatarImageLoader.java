/*
 * Process-wide loader that queues one GET_AVATAR ServiceRequest per load on WorkerServiceManager
 * and records which ImageView each request is for. The worker calls back onResult, or one of the
 * error methods, with the same request object, which is then dropped from the map. Only a result
 * carrying a bitmap touches the view.
 */
package com.lornerex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows users' avatars, fetched from the server or the cache by GET_AVATAR. A view keeps its
 * picture when the avatar cannot be had.
 */
public class AvatarImageLoader implements WorkerServiceManager.ResultListener {

	private static AvatarImageLoader instance;
	private WorkerServiceManager workerManager;
	/**
	 * Weak keys let an entry go once nothing else holds its request, and the synchronized wrapper
	 * guards each access. The views are held strongly until their entry is removed.
	 */
	private Map<ServiceRequest, ImageView> requestViews = Collections.synchronizedMap(new WeakHashMap<ServiceRequest, ImageView>());

	private AvatarImageLoader(Context context) {
		workerManager = WorkerServiceManager.getInstance(context);
	}

	public static synchronized AvatarImageLoader getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton holds no Activity.
			instance = new AvatarImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Asks for the avatar of a user; an empty name asks for nothing.
	 */
	public void load(String avatar, ImageView view) {
		// avatar must not be null, since isEmpty is called on it.
		if (avatar.isEmpty()) {
			return;
		}
		Bundle args = new Bundle();
		args.putString("com.jdoe.logger.avatarFileName", avatar);
		ServiceRequest request = new ServiceRequest(ServiceRequest.RequestType.GET_AVATAR, args, ServiceRequest.ExecutionOrder.LIFO_PARALLEL);
		// The view is recorded before enqueue so that a fast callback finds it. Loading into the
		// same view twice makes two entries, and each bitmap is set as it arrives.
		requestViews.put(request, view);
		workerManager.enqueue(request, this);
	}

	@Override
	public void onResult(ServiceRequest request, Bundle data) {
		// The entry is removed whether or not a bitmap came back.
		ImageView view = requestViews.remove(request);
		Bitmap bitmap = data.getParcelable("com.jdoe.logger.avatarBitmap");
		if (view != null && bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException exception) {
		requestViews.remove(request);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException exception) {
		requestViews.remove(request);
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException exception) {
		requestViews.remove(request);
	}
}
