/*
 * Loads photo bitmaps into ImageViews by enqueuing requests on WorkerServiceManager and acting as
 * the listener for their results. loadingViews stops a second request for a view that is still
 * waiting, and requestViews maps each request back to its view. Every callback removes both
 * entries for the request and then shows either the returned bitmap or, after a connection, data
 * or serialization error, a centered placeholder drawable. reset detaches the loader from the
 * worker manager.
 */
package app.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.data.PhotoLog;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.service.WorkerServiceManager.ResultListener;
import com.lornerex.utilities.ImageLoader;
import com.lornerex.utilities.PhotoStorage;
import com.lornerex.windsurf.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PhotoLoader implements ResultListener, ImageLoader {

	WorkerServiceManager workerManager;
	/**
	 * A view stays here from enqueue until a callback for its request removes it, and load calls
	 * for it are ignored during that time.
	 */
	private Set<ImageView> loadingViews;
	/**
	 * Keys are held weakly, so an entry can disappear once the request is no longer referenced
	 * elsewhere; a callback then finds no view and does nothing for it.
	 */
	private Map<ServiceRequest, ImageView> requestViews = Collections.synchronizedMap(new WeakHashMap<ServiceRequest, ImageView>());
	private Context context;
	int screenWidth;
	int photoHeight;
	
	public PhotoLoader(Context context) {
		this.context = context;
		// The PhotoStorage object is constructed only for its constructor's effect and is not
		// kept.
		new PhotoStorage(context);
        this.workerManager = WorkerServiceManager.getInstance(context);
        this.loadingViews = Collections.synchronizedSet(new HashSet<ImageView>());
        // The context must be an Activity, otherwise this cast throws ClassCastException; the full
        // display width and the photo_heigth dimension become the target size sent with every
        // request.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.photoHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_heigth);
	}
	
	@Override
	public void reset() {
		// After this call results no longer come back to this loader, so views still waiting stay
		// in loadingViews.
		workerManager.removeListener(this);
	}

	@Override
	public void load(PhotoLog photo, ImageView v) {
		loadPhoto(photo, v, RequestType.GET_PHOTO);
	}
	
	/**
	 * If the view already has a request in flight, the new photo is dropped silently rather than
	 * queued; onResult applies bitmaps only for GET_PHOTO requests.
	 */
	protected void loadPhoto(PhotoLog photo, ImageView v, RequestType type) {
		// Check if view is already loading a photo
		if (loadingViews.contains(v)) return;			
		// Report view to be loading
		loadingViews.add(v);
		Bundle args = new Bundle();
   		args.putParcelable("com.example.logger.photo", photo);
   		args.putInt("com.example.logger.photoWidth", screenWidth);
   		args.putInt("com.example.logger.photoHeight", photoHeight);
   		ServiceRequest request = new ServiceRequest(type, args, ExecutionOrder.LIFO_PARALLEL);
		// The view is mapped before enqueue so that a result arriving straight away can find it.
		requestViews.put(request, v);
		workerManager.enqueue(request, this);
	}
	
	@Override
	public void onResult(ServiceRequest request, Bundle result) {
		if (request.getType() == RequestType.GET_PHOTO) {
			// Get view
			ImageView iv = requestViews.get(request);
			if (iv != null) {
				// Notify view document has loaded				
				if (!loadingViews.remove(iv))
					Log.w("PHOTO", "Failed to remove View: possible leak!");
				if (requestViews.remove(request) == null)
					Log.w("PHOTO", "Failed to remove View: possible leak!");
				// The bitmap is also stored in the view's tag, which PhotoPagerAdapter.destroyItem
				// reads to recycle it.
				Bitmap bitmap = (Bitmap) result.getParcelable("com.example.logger.photoBitmap");
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					iv.setTag(bitmap);
				}
			}
		}
	}

	/**
	 * Unlike onResult there is no request-type check: any failed request that still has a mapped
	 * view gets the placeholder, scaled CENTER so the icon is not stretched.
	 */
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException ex) {
		ImageView iv = requestViews.get(request);
		if (iv != null) {
			// Notify view document has loaded
			if (!loadingViews.remove(iv))
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			if (requestViews.remove(request) == null)
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			iv.setScaleType(ScaleType.CENTER);
			iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.content_picture));
		}
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException ex) {
		ImageView iv = requestViews.get(request);
		if (iv != null) {
			// Notify view document has loaded
			if (!loadingViews.remove(iv))
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			if (requestViews.remove(request) == null)
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			iv.setScaleType(ScaleType.CENTER);
			iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.content_picture));
		}
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException ex) {
		ImageView iv = requestViews.get(request);
		if (iv != null) {
			// Notify view document has loaded
			if (!loadingViews.remove(iv))
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			if (requestViews.remove(request) == null)
				Log.w("PHOTO", "Failed to remove View: possible leak!");
			iv.setScaleType(ScaleType.CENTER);
			iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.content_picture));
		}
	}
}
