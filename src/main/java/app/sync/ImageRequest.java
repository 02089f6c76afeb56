/*
 * Downloads an image with a plain GET and decodes it into a Bitmap returned in a Bundle under the
 * key "bitmap". The endpoint is the "filename" argument itself; readStream produces the result, so
 * there is no request body and parseResponse has nothing to add.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import app.sync.error.ErrorCodeException;
import app.sync.error.StatusException;

import com.lornerex.windsurf.R;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageRequest extends BaseSyncTask {
    private String filename;

    protected ImageRequest(Context context, Bundle args) {
        super(context, args);
        filename = args.getString("filename");
        setEndpoint(filename == null ? "" : filename);
        setMethod(HttpMethod.GET);
    }

    @Override
    protected void writeRequest(OutputStream body, Bundle args) {
    }

    @Override
    protected Bundle readStream(int statusCode, InputStream body) throws ErrorCodeException, StatusException {

        // Any status other than 200 fails before decoding, carrying the status code in the
        // exception.
        if (statusCode != 200)
            throw new ErrorCodeException(
                    "HTTP Error",
                    R.string.error_server_respondend_with_an_error,
                    statusCode
            );

        Bitmap bitmap = BitmapFactory.decodeStream(body);

        // decodeStream returns null for data it cannot decode, which is reported as a
        // StatusException instead of an empty result.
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

    private Bundle toBundle(Bitmap bitmap) {
        Bundle data = new Bundle();

        data.putParcelable("bitmap", bitmap);

        return data;
    }
}
