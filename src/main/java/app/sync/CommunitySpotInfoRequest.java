/*
 * Fetches the extended info of one spot from the sync server and caches it on disk by spot id,
 * unless a cached file already exists. Before saving, the user's own spot entry in the reply is
 * renamed with the name stored in the local spot database, or dropped when that database has no
 * such spot. doPost guards the network call, writeRequest sends the spot-info command built from
 * the arguments, and parseResponse validates and stores the reply.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.CommunityFileStore;
import app.cache.LogSpotDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.CacheManager.CacheFolder;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;

public class CommunitySpotInfoRequest extends BaseSyncTask {
    private CacheManager fileCache;
    private long spotId;


    public CommunitySpotInfoRequest(Context context, Bundle args) {
        super(context, args);

        fileCache = CacheManager.getInstance(context);
        spotId = args.getLong("com.example.logger.spotID");
        setEndpoint("https://www.sync-server.example/sync_command.php");
        setMethod(HttpMethod.POST);
    }

    private boolean isInfoCached(long spotId) {
        // Looks for a file named after the decimal spot id in the extended-info folder; its
        // presence alone counts as cached, whatever it holds.
        return fileCache.getCachedFile(CacheFolder.COMMUNITY_EXTENDED_INFO, spotId+"", null).exists();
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

        // Modify the spot name to the local name
        LogSpotDatabase db = LogSpotDatabase.getInstance(getContext()).openReadable();
        // The lookup key is the server's id for the spot, not the local spotId; the database is
        // closed right after this single read.
        String name = db.getSpotName(response.getSpotServerId());
        db.close();

        if (name != null) {
            response.getUserSpot().spotName = name;
        } else {
            // With no local name the user's spot entry is removed from the item list, so only the
            // remaining items reach saveExtendedInfo.
            response.getItems().remove(response.getUserSpot());
        }

        CommunityFileStore store = new CommunityFileStore(getContext());
        boolean success =  store.saveExtendedInfo(response.getItems(), spotId);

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

            if (!jwriter.writeCommand(CommandType.GET_COMMUNITY_SPOT_INFO, args))
                throw new StatusException(R.string.error_while_sending_request);

        } catch (IOException e) {
            throw new ErrorCodeException(e, R.string.error_while_sending_request);
        } finally {
            if (jwriter != null) {
                jwriter.finish();
            }
        }
    }

    @Override
    protected Bundle doPost() {
        // A cache hit returns null without sending anything, the same value parseResponse returns
        // after a successful fetch.
        if (isInfoCached(spotId)) {
            return null;
        }

        return super.doPost();
    }

}
