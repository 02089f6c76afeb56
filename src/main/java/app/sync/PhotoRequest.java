/*
 * Supplies a log photo as a Bitmap, preferring a downsampled copy stored on the device and
 * otherwise downloading it from the sync server by its path. A downloaded image is saved as a PNG,
 * its local URI recorded in the spot database and the file added to the media store. A photo with
 * neither a local copy nor a remote path has its database record deleted; database writes happen
 * inside a lock on LogSpotDatabase.class.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import app.cache.LogSpotDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.StatusException;

import com.lornerex.data.PhotoLog;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.PhotoStorage;
import com.lornerex.windsurf.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoRequest extends BaseSyncTask {
    private PhotoLog photo;
    private PhotoStorage imageFiles;
    /**
     * Target size for decodeSampledBitmap, read from the arguments; Bundle.getInt gives 0 when a
     * key is missing.
     */
    int photoWidth;
    int photoHeight;
    LogSpotDatabase database;


    public PhotoRequest(Context context, Bundle arg) {
        super(context, arg);
        // The class loader must be set before getParcelable so the Bundle can rebuild the PhotoLog
        // parcelable.
        arg.setClassLoader(PhotoLog.class.getClassLoader());

        photo = arg.getParcelable("com.example.logger.photo");
        photoWidth = arg.getInt("com.example.logger.photoWidth");
        photoHeight = arg.getInt("com.example.logger.photoHeight");

        imageFiles = new PhotoStorage(getContext());
        setEndpoint("https://www.sync-server.example/"+photo.getPath());
        setMethod(HttpMethod.GET);
    }

    @Override
    protected void writeRequest(OutputStream body, Bundle args) {
        // No output payload
    }

    @Override
    protected Bundle readStream(int statusCode, InputStream body) throws ErrorCodeException, StatusException {

        if (statusCode != 200)
            throw new ErrorCodeException(
                    "HTTP Error",
                    R.string.error_server_respondend_with_an_error,
                    statusCode
            );

        Bitmap bitmap = BitmapFactory.decodeStream(body);

        // Cache the bitmap
        try {
            // A FileNotFoundException from the target URI is only logged, so a failed save does
            // not stop the bitmap from being returned.
            saveBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (bitmap == null)
            throw new StatusException(
                    "Unable to decode Bitmap from message body",
                    R.string.error_cannot_process_server_data
            );

        return toBundle(bitmap);
    }

    @Override
    protected Bundle parseResponse(ResponseParser response) {
        return null;
    }

    protected void saveBitmap(Bitmap bitmap) throws FileNotFoundException {
        Uri uri = imageFiles.getUriFor(photo.getPath());

        // The database and media store are updated only when the PNG write reports success.
        if (ImageUtils.saveAsPng(bitmap, uri)) {
            // The database and its helper are shared: another photo request's close waits for this write.
            synchronized (LogSpotDatabase.class) {
                database = LogSpotDatabase.getInstance(getContext()).openWritable();
                database.setPhotoLocalUrl(photo.getId(), uri);
                database.close();
            }

            ImageUtils.addToMediaStore(uri, getContext());
        }
    }

    protected Bundle toBundle(Bitmap bitmap) {
        Bundle data = new Bundle();

        data.putParcelable("com.example.logger.photoBitmap", bitmap);

        return data;
    }

    @Override
    protected Bundle doGet() {
        // A locally stored copy is returned at once, with no network or database access.
        Bitmap bitmap = loadLocalPhoto();

        if (bitmap != null) {
            return toBundle(bitmap);
        }

        // Not available locally: fetch from the network if the photo has a remote path
        if (photo.getPath() != null && !photo.getPath().equals("")) {
            return super.doGet();
        }
        else {
            // Same lock as saveBitmap, so this delete does not interleave with another request's
            // open and close of the shared database.
            synchronized (LogSpotDatabase.class) {
                database = LogSpotDatabase.getInstance(getContext()).openWritable();
                database.deletePhoto(photo.getId());
                database.close();
            }

            return null;
        }

    }

    protected Bitmap loadLocalPhoto() {
        // Try to load the bitmap stored locally
        Bitmap bitmap = null;

        try {
            // The photo's local URI is decoded down toward photoWidth by photoHeight; a missing
            // file is swallowed and leaves bitmap null, which sends doGet to the download or
            // delete path.
            bitmap = ImageUtils.decodeSampledBitmap(photo.getUri(), photoWidth, photoHeight);
        } catch (FileNotFoundException e) {}

        return bitmap;
    }
}
