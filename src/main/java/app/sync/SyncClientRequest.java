/*
 * Runs a two-way sync of the account profile, spot records and log records with the sync server.
 * writeRequest collects what changed since the last sync time and sends profile, spots and logs in
 * that order, skipping empty parts. parseResponse requires SYNC_OK, marks the account registered
 * and applies the server's objects; only if they all apply does it store the server time as the
 * new last sync and clear the pending flag, so a failed apply throws before the last sync time
 * moves forward.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SyncClientRequest extends BaseSyncTask {
    private UserPrefs store;


    public SyncClientRequest(Context context, Bundle args) {
        super(context, args);
        setEndpoint("https://www.sync-server.example/sync_client.php");
        setMethod(HttpMethod.POST);

        if (store == null) {
            store = UserPrefs.getInstance(getContext());
        }
    }

    /**
     * Applies the objects received from the server. On the first pass, objects that cannot
     * be applied are retried once in a second pass.
     */
    private boolean flushPendingObjects(ArrayList<Object> objects, boolean nextPass) {
        // Filled only on the first pass, with the spot and log records that failed and are retried
        // in the second.
        ArrayList<Object> remainingObjects = null;
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(getContext());

        // Each pass opens and closes its own writable handle; the second pass is a recursive call
        // that reopens it after the first has closed.
        db.openWritableDb();

        if (nextPass) {
            remainingObjects = new ArrayList<Object>();
        }

        // Stays true while every object applies; any failure on the final pass, or a profile's on
        // either pass, sets it to false.
        boolean semanticError = true;

        // Example: given [spot A, log B, profile P] where A fails, the first pass applies B and P
        // and keeps A; the second pass retries only A, and the result is true if A now applies.
        // Objects of any other type are ignored.
        for (Object o : objects) {
            if (o instanceof SpotSyncRecord) {
                if (!db.applySpotSync((SpotSyncRecord) o)) {
                    if (nextPass) {
                        remainingObjects.add(o);
                    } else {
                        // On the retry pass nothing is queued any more, so a failure here is
                        // final.
                        semanticError = false;
                    }
                }
            } else if (o instanceof LogSyncRecord) {
                if (!db.applyLogSync((LogSyncRecord) o)) {
                    if (nextPass) {
                        remainingObjects.add(o);
                    } else {
                        semanticError = false;
                    }
                }
            } else if (o instanceof AccountProfile) {
                if (!store.applySyncData((AccountProfile) o)) {
                    // Profiles are never queued for retry: a failed profile fails the flush at
                    // once and skips the deletion check below.
                    semanticError = false;
                    continue;
                }
                if (((AccountProfile) o).deleted == 1) {
                    // A profile flagged as deleted clears the sync state of the extras database.
                    db.resetSync();
                }
            }
        }

        db.close();

        if (nextPass) {
            // Both the retry result and this pass's own result are required, so a profile failure
            // on the first pass still fails the flush.
            return flushPendingObjects(remainingObjects, false) && semanticError;
        }

        return semanticError;
    }

    private ArrayList<LogSyncRecord> getLogChanges() {
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(getContext());
        db.openReadableDb();

        ArrayList<LogSyncRecord> list = db.getLogChanges(getLastSync());
        db.close();

        return list;
    }

    private ArrayList<SpotSyncRecord> getSpotChanges() {
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(getContext());
        db.openReadableDb();

        ArrayList<SpotSyncRecord> list = db.getSpotChanges(getLastSync());
        db.close();

        return list;
    }

    private AccountProfile getProfileChanges() {
        // writeRequest checks the result for null and then sends no user part.
        return store.createSyncData(getLastSync());
    }

    @Override
    protected Bundle parseResponse(ResponseParser response) throws ResponseException {
        ResponseCode code = response.getResponseCode();

        if (code != ResponseCode.SYNC_OK) {
            throw new ResponseException(
                    "Server responded with an unexpected response code",
                    code
            );
        }

        // Flag as registered
        if (!store.isRegistered())
            store.setRegistered(true);

        ArrayList<Object> remoteChanges = response.getItems();

        boolean success = flushPendingObjects(remoteChanges, true);

        if (!success)
            throw new ResponseException(
                    "Semantic error: unable to process server objects",
                    R.string.error_cannot_process_server_data
            );

        // Reached only after flushPendingObjects has succeeded.
        store.setLastSync(response.getServerTime());
        store.setSyncPending(false);

        return null;
    }

    @Override
    protected void writeRequest(OutputStream body, Bundle args) throws ErrorCodeException, StatusException {
        LogJsonWriter jwriter = null;

        try {
            jwriter = new LogJsonWriter(body);

            if (!jwriter.beginRecord())
                throw new StatusException(R.string.error_while_sending_request);

            // Append userdata
            AccountProfile profile = getProfileChanges();
            if (profile != null) {
                if (!jwriter.writeUser(profile)) {
                    throw new StatusException(R.string.error_while_sending_request);
                }
            }

            // Append spot transactions
            ArrayList<SpotSyncRecord> spotStashedChanges = getSpotChanges();
            // Empty spot or log lists are left out of the payload rather than written as empty
            // sections.
            if (!spotStashedChanges.isEmpty()) {
                if (!jwriter.writeSpots(spotStashedChanges)) {
                    throw new StatusException(R.string.error_while_sending_request);
                }
            }

            // Append log transactions
            ArrayList<LogSyncRecord> logPendingChanges = getLogChanges();
            if (!logPendingChanges.isEmpty()) {
                if (!jwriter.writeEntries(logPendingChanges)) {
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

}
