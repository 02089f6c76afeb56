package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.windsurf.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import app.sync.error.ErrorCodeException;
import app.sync.error.StatusException;

/**
 * Fetches a user avatar with GET. A cached copy for the same file name and last-update value is
 * used instead, when one exists.
 */
public class AvatarDownloadCommand extends BaseSyncTask {
	private String avatarFileName;
	private long avatarLastUpdate;
	private CacheManager storage;
	
	public AvatarDownloadCommand (Context context, Bundle arguments) {
		super(context, arguments);
		
		// Require an avatar to download
		this.avatarFileName = arguments.getString("com.jdoe.logger.avatarFileName");
		this.avatarLastUpdate = arguments.getLong("com.jdoe.logger.avatarLastUpdate");
		
		// Get cache manager
		this.storage = CacheManager.getInstance(this.getContext());
		
		// Only supports GET
		this.setEndpoint("https://www.app-server.example/users_avatar/" + (this.avatarFileName != null ? this.avatarFileName : ""));
		this.setMethod(BaseSyncTask.HttpMethod.GET);
	}
	
	private void saveAvatar (Bitmap bitmap) throws FileNotFoundException {
		File avatarFile = this.storage.getCachedFile(CacheManager.CacheFolder.AVATAR, this.avatarFileName, this.avatarLastUpdate);
		
		ImageUtils.saveAsPng(bitmap, avatarFile);
	}
	
	private Bundle bundleAvatar (Bitmap bitmap) {
		Bundle data = new Bundle();
		
		// Pack bitmap
		data.putParcelable("com.jdoe.logger.avatarBitmap", bitmap);
		
		return data;
	}
	
	/**
	 * Returns the cached avatar, or null when decodeFile yields none. A null result sends doGet to
	 * the network.
	 */
	private Bitmap loadCachedAvatar () {
		// Check for a cached file of this avatar
		File avatarFile = this.storage.getCachedFile(CacheManager.CacheFolder.AVATAR, this.avatarFileName, this.avatarLastUpdate);
		
		// Use it as Bitmap
		return ImageUtils.decodeFile(avatarFile);
	}
	
	@Override
	protected Bundle readStream (int code, InputStream stream) throws ErrorCodeException, StatusException {
		// HTTP Code
		if (code != 200) {
			// Receiving an error trying to request the avatar
			throw new ErrorCodeException("HTTP Error", R.string.error_server_respondend_with_an_error, code);
		}

		// The message body is decoded as a bitmap
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		
		// Save it to cache
		try {
			// A cache write failure is only logged. The decoded bitmap is still returned.
			this.saveAvatar(bitmap);
		} catch (FileNotFoundException exception) {
			// Silently drop it
			exception.printStackTrace();
		}
		
		// Check response
		if (bitmap != null) {
			return this.bundleAvatar(bitmap);
		} else {
			throw new StatusException("Unable to decode Bitmap from message body", R.string.error_cannot_process_server_data);
		}
	}
	
	@Override
	protected Bundle parseResponse (ResponseParser parser) {
		// NOOP
		return null;
	}
	
	/**
	 * A GET carries no body, so nothing is written.
	 */
	@Override
	protected void writeRequest (OutputStream output, Bundle arguments) {
		// NOOP
	}
	
	/**
	 * A cache hit returns without any network request.
	 */
	@Override
	protected Bundle doGet () {
		// Check if we already downloaded it
		Bitmap bitmap = this.loadCachedAvatar();
		
		// Check cache
		if (bitmap != null) {
			// We can immediately return the bitmap
			return this.bundleAvatar(bitmap);
		} else {
			// Call superclass
			return super.doGet();
		}
	}
}
