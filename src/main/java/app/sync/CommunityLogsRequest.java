/*
 * Fetches the community logs of one spot from the sync server and stores them in the community
 * file cache, unless a cached file for that spot already exists. doPost checks the cache first;
 * only on a miss does the base task send the body built by writeRequest and hand the reply to
 * parseResponse.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.CommunityFileStore;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.CacheManager.CacheFolder;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;

public class CommunityLogsRequest extends BaseSyncTask {
    private CacheManager fileCache;
    /**
     * Read once from the arguments; Bundle.getLong yields 0 when the key is absent, and both the
     * cache lookup and the save use this value.
     */
    private long spotId;


    public CommunityLogsRequest(Context context, Bundle args) {
        super(context, args);

        fileCache = CacheManager.getInstance(context);
        spotId = args.getLong("com.example.logger.spotID");
        setEndpoint("https://www.sync-server.example/sync_command.php");
        setMethod(HttpMethod.POST);
    }

    /**
     * The cache entry is named by the decimal spot id, e.g. spot 42 maps to the file "42" in the
     * community logs folder; the file's presence alone counts as cached.
     */
    private boolean isLogsCached(long spotId) {
        return fileCache.getCachedFile(CacheFolder.COMMUNITY_LOGS, spotId+"", null).exists();
    }

    @Override
    protected Bundle parseResponse(ResponseParser response) throws ResponseException {
        ResponseCode code = response.getResponseCode();

        if (code != ResponseCode.COMMAND_OK) {
            throw new ResponseException(
                    "Server responded with an unexpected response code",
                    code
            );
        }

        CommunityFileStore store = new CommunityFileStore(getContext());
        // Items are saved under the same spot id that isLogsCached checks, so a later request for
        // this spot stops at the cache.
        boolean success =  store.saveLogs(response.getItems(), spotId);

        if (!success) {
            throw new ResponseException(
                    "Unable to cache data on file system",
                    R.string.error_while_processing_response
            );
        }

        return null;
    }

    @Override
    protected void writeRequest(OutputStream body, Bundle args) throws ErrorCodeException, StatusException {
        SyncSerializer jwriter = null;

        try {
            jwriter = new LogJsonWriter(body);

            if (!jwriter.beginRecord())
                throw new StatusException(R.string.error_while_sending_request);

            if (!jwriter.writeCommand(CommandType.GET_COMMUNITY_LOG, args))
                throw new StatusException(R.string.error_while_sending_request);

        } catch (IOException e) {
            throw new ErrorCodeException(e, R.string.error_while_sending_request);
        } finally {
            // finish runs even when a write step failed or threw, so the serializer is closed out
            // on every exit from the try block.
            if (jwriter != null) {
                jwriter.finish();
            }
        }
    }

    @Override
    protected Bundle doPost() {
        // A cache hit returns null without sending anything, the same value parseResponse returns
        // after a successful fetch, so the caller sees both cases alike.
        if (isLogsCached(spotId)) {
            return null;
        }

        return super.doPost();
    }
}
