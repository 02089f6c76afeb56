/*
 * Requests the list of community spots from the sync server and writes it to the community file
 * cache together with the server's timestamp. It does not override doPost, so no cached copy keeps
 * the request from being sent; writeRequest sends the GET_COMMUNITY_SPOT command with the caller's
 * arguments and parseResponse accepts only COMMAND_OK.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.CommunityFileStore;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;

public class CommunitySpotRequest extends BaseSyncTask {

    public CommunitySpotRequest(Context context, Bundle args) {
        super(context, args);
        setEndpoint("https://www.sync-server.example/sync_command.php");
        setMethod(HttpMethod.POST);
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
        // The server time is stored alongside the spots; a failed save throws so the caller learns
        // the cache was not written.
        boolean success =  store.saveSpots(response.getItems(), response.getServerTime());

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

            // Each write step reports failure by returning false, turned here into a
            // StatusException; an IOException becomes an ErrorCodeException instead.
            if (!jwriter.beginRecord())
                throw new StatusException(R.string.error_while_sending_request);

            if (!jwriter.writeCommand(CommandType.GET_COMMUNITY_SPOT, args))
                throw new StatusException(R.string.error_while_sending_request);

        } catch (IOException e) {
            throw new ErrorCodeException(e, R.string.error_while_sending_request);
        } finally {
            if (jwriter != null) {
                jwriter.finish();
            }
        }
    }

}
