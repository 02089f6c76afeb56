/*
 * Asks the sync server to remove the account by sending a profile marked as deleted, then on
 * UNREGISTER_OK wipes the local sync state. After success the account is flagged unregistered, the
 * last sync time is set to 0, the spot database's sync data is reset and the file cache is cleared
 * with clearAll.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.utilities.CacheManager;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.GregorianCalendar;

/**
 * Creates a request payload to unregister an account from the cloud service.
 */
public class UnregisterRequest extends BaseSyncTask {
    private UserPrefs store;


    public UnregisterRequest(Context context, Bundle args) {
        super(context, args);

        setEndpoint("https://www.sync-server.example/sync_unregister.php");
        setMethod(HttpMethod.POST);

        if (store == null) {
            store = UserPrefs.getInstance(getContext());
        }
    }

    @Override
    protected void writeRequest(OutputStream body, Bundle args) throws ErrorCodeException, StatusException {
        SyncSerializer jwriter = null;

        try {
            // Uses the plain SyncSerializer, since only the user record is written.
            jwriter = new SyncSerializer(body);

            if (!jwriter.beginRecord())
                throw new StatusException(R.string.error_while_sending_request);

            AccountProfile user = buildDeletedProfile();
            if (user != null) {
                if (!jwriter.writeUser(user)) {
                    throw new StatusException(R.string.error_while_sending_request);
                }
            }
        } catch (IOException e) {
            throw new ErrorCodeException(e, R.string.error_while_sending_request);
        } finally {
            if (jwriter != null) {
                jwriter.finish();
            }
        }
    }


    private AccountProfile buildDeletedProfile() {
        long deltaSync = store.getUserLastUpdate();
        // The profile is built from one less than the stored last-update value, e.g. 5000 gives a
        // cutoff of 4999, so the cutoff falls just before the profile's own last update.
        deltaSync--;

        AccountProfile profile = store.createSyncData(deltaSync);
        // The deleted flag marks the removal, and lastUpdate is set to the current time in
        // milliseconds.
        profile.deleted = 1;
        profile.lastUpdate = new GregorianCalendar().getTimeInMillis();

        return profile;
    }


    @Override
    protected Bundle parseResponse(ResponseParser response) throws ResponseException {
        ResponseCode code = response.getResponseCode();

        if (code != ResponseCode.UNREGISTER_OK) {
            throw new ResponseException(
                    "Server responded with an unexpected response code",
                    code
            );
        }

        // Local state is reset only after the server confirms; an unexpected code throws first and
        // leaves the registration and cached data as they were.
        store.setRegistered(false);
        store.setLastSync(0);

        LogSpotDatabase db = LogSpotDatabase.getInstance(getContext()).openWritable();

        db.resetSync();
        db.close();

        CacheManager.getInstance(getContext()).clearAll();

        return null;
    }

}
