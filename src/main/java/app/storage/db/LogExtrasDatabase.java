/*
 * Extends the log and spot store so that each log row has a matching log_extras row holding its
 * Conditions: board, sail size, wind direction, water and wind values. Inserts and updates wrap
 * the base log write and the extras write in one transaction, which commits only when both
 * succeed. Reads take the extras columns from the same cursors the base queries return.
 * applyLogSync turns each resolved SyncAction into a local insert, update or delete. Opening binds
 * the connection to the ExtrasDatabase helper.
 */
package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.LogSpotDatabase;
import app.sync.LogSyncRecord;
import app.sync.SyncAction;
import app.sync.wind.ConditionsData;

import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.Spot;
import com.lornerex.data.conditions.Conditions;

import java.util.ArrayList;
import java.util.List;

public class LogExtrasDatabase extends LogSpotDatabase {
    private static LogExtrasDatabase instance;

    private LogExtrasDatabase(Context context) {
        // Gives the base class the extras table name and columns; getLog, getLogs and
        // getLogChanges then read those columns from the base query cursors.
        super(context, "log_extras", ExtrasDatabase.columns);
    }

    /**
     * log_id links the extras row to its log. The other fields are the board name, sail size, wind
     * degrees, and the positions of the water and speed values.
     */
    private ContentValues toContentValues(Conditions conditions, long logId) {
        ContentValues values = new ContentValues();
        values.put("board", conditions.getBoard().getName());
        values.put("direction", conditions.getWind().getDegrees());
        values.put("log_id", logId);
        values.put("sail", conditions.getSail().getSize());
        values.put("water", conditions.getWater().getPosition());
        values.put("wind", conditions.getSpeed().getPosition());
        return values;
    }

    private ConditionsData fillExtrasRecord(ConditionsData cd, Cursor cursor) {
        String board = cursor.getString(columnIndex(cursor, "board"));
        // A null board becomes the empty string, so sync records never carry a null board;
        // fillLogExtras passes the board through unchanged.
        cd.board = board == null ? "" : board;
        cd.direction = cursor.getInt(columnIndex(cursor, "direction"));
        cd.sail = cursor.getFloat(columnIndex(cursor, "sail"));
        cd.water = cursor.getInt(columnIndex(cursor, "water"));
        cd.wind = cursor.getInt(columnIndex(cursor, "wind"));
        return cd;
    }

    private void fillLogExtras(Conditions conditions, Cursor cursor) {
        // Fills, in place, the Conditions already held as the entry's description rather than
        // creating a new one.
        conditions.setWindDegrees(cursor.getInt(columnIndex(cursor, "direction")));
        conditions.setWaterIndex(cursor.getInt(columnIndex(cursor, "water"))); 
        conditions.setSpeed(cursor.getInt(columnIndex(cursor, "wind")));
        conditions.setSailSize(cursor.getFloat(columnIndex(cursor, "sail")));
        conditions.setBoardName(cursor.getString(columnIndex(cursor, "board")));
    }

    private boolean insertExtras(long recordId, Conditions conditions) {
        ContentValues values = toContentValues(conditions, recordId);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a positive id
        // counts as success.
        return database.insert("log_extras", null, values) > 0;
    }

    public static LogExtrasDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LogExtrasDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private boolean updateExtras(long id, Conditions conditions) {
        ContentValues values = toContentValues(conditions, id);
        // Matches on log_id rather than _id and counts the affected rows. A log without an extras
        // row therefore makes the update fail, and the surrounding transaction rolls back.
        return database.update("log_extras", values, "log_id=" + id, null) > 0;
    }

    @Override
    protected long insertLog(long serverId, LogEntry logEntry, long serverTimestamp) {
        // The base insert and the extras insert share one transaction. endTransaction without
        // setTransactionSuccessful rolls back, so a failed extras insert also removes the log row
        // and -1 is returned. A non-positive id from the base is returned as is.
        database.beginTransaction();
        long id = super.insertLog(serverId, logEntry, serverTimestamp);
        if (id > 0) {
            logEntry.setId(id);
            // The description must be a Conditions; any other type throws ClassCastException here.
            if (insertExtras(id, (Conditions) logEntry.getDescription())) {
                database.setTransactionSuccessful();
            } else {
                id = -1;
            }
        }
        database.endTransaction();
        return id;
    }

    @Override
    protected boolean updateLog(long id, long serverId, long serverSpotId, LogEntry logEntry, long lastUpdate) {
        boolean result = false;
        // Commits only when both the base update and the extras update report success; otherwise
        // endTransaction undoes both.
        database.beginTransaction();
        if (super.updateLog(id, serverId, serverSpotId, logEntry, lastUpdate)) {
            if (updateExtras(id, (Conditions) logEntry.getDescription())) {
                result = true;
            }
        }
        if (result) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        return result;
    }

    public boolean editLog(long logId, LogEntry logEntry) {
        // Passes -1015 for both server ids and 0 as lastUpdate into the transactional updateLog.
        return updateLog(logId, -1015, -1015, logEntry, 0);
    }

    public long insertLog(LogEntry logEntry) {
        // For a locally created log, server id 0 and server timestamp 0 go to the transactional
        // insert.
        return insertLog(0, logEntry, 0);
    }

    public boolean applyLogSync(LogSyncRecord logSync) {
        // resolveLogSync picks the action. Each branch returns true on success, and any branch
        // that breaks out of the switch ends in false.
        SyncAction syncAction = resolveLogSync(logSync);
        switch (syncAction) {
            case ACK_CREATE:
                // Records the server id and spot server id on the local log named by localId.
                return updateLogSync(logSync.localId, logSync.serverId, logSync.spotServerId);
            case ACK_DELETE:
                return deleteLogSync(logSync.serverId);
            case NOP:
                return true;
            case REQ_CREATE: {
                // A log is created only when its spot is already known locally; with no local spot
                // id, the record fails and false is returned.
                long spotId = findSpotLocalId(logSync.spotServerId);
                if (spotId > 0) {
                    LogEntry logEntry = new LogEntry(logSync);
                    logEntry.getSpot().setId(spotId);
                    ConditionsData cd = (ConditionsData) logSync.getConditions();
                    logEntry.setDescription(new Conditions(cd));
                    if (insertLog(logSync.serverId, logEntry, logSync.lastUpdate) > 0) {
                        return true;
                    }
                }
                break;
            }
            case REQ_UPDATE: {
                long spotId = findSpotLocalId(logSync.spotServerId);
                if (spotId > 0) {
                    LogEntry logEntry = new LogEntry(logSync);
                    logEntry.getSpot().setId(spotId);
                    ConditionsData cd = (ConditionsData) logSync.getConditions();
                    logEntry.setDescription(new Conditions(cd));
                    // The local row to update comes from the record that resolveLogSync matched,
                    // not from logSync.localId.
                    return updateLog(syncAction.getLocal().localId, logSync.serverId, logSync.spotServerId,
                            logEntry, logSync.lastUpdate);
                }
                break;
            }
            case REQ_DELETE: {
                long logId = findLogLocalId(logSync.serverId);
                // The local id is looked up by server id; a missing log or a delete count of 0
                // gives false.
                if (logId > 0 && deleteLog(logId, false) > 0) {
                    return true;
                }
                break;
            }
            case RJCT_CREATE: {
                // Deletes the local log by the local id the record carries.
                long logId = logSync.localId;
                if (logId > 0 && deleteLog(logId, false) > 0) {
                    return true;
                }
                break;
            }
            case RJCT_DELETE: {
                // The server refused the delete: restore the log locally.
                long spotId = findSpotLocalId(logSync.spotServerId);
                if (spotId > 0) {
                    LogEntry logEntry = new LogEntry(logSync);
                    logEntry.getSpot().setId(spotId);
                    ConditionsData cd = (ConditionsData) logSync.getConditions();
                    logEntry.setDescription(new Conditions(cd));
                    // Reinserted with the server's id and lastUpdate, inside the same
                    // transactional insert as a new log.
                    if (insertLog(logSync.serverId, logEntry, logSync.lastUpdate) > 0) {
                        return true;
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public LogEntry getLog(long id) {
        Cursor cursor = queryLog(id);
        // Photos are loaded before the row check. When no row matches, an empty LogEntry is
        // returned rather than null, without the spot and photos being set.
        List<PhotoLog> photos = getPhotosForLog(id);
        LogEntry logEntry = new LogEntry();
        if (cursor.moveToFirst()) {
            readLog(logEntry, cursor);
            Spot spot = new Spot();
            readSpotStats(spot, cursor);
            logEntry.setSpot(spot);
            Conditions conditions = (Conditions) logEntry.getDescription();
            fillLogExtras(conditions, cursor);
            logEntry.setDescription(conditions);
            logEntry.setPhotoLogs(photos);
        }
        cursor.close();
        return logEntry;
    }

    @Override
    public LogSpotDatabase openReadable() {
        return openReadableDb();
    }

    public LogExtrasDatabase openReadableDb() {
        dbHelper = ExtrasDatabase.getInstance(context);
        // Reuses any open connection, including a writable one; only a closed store opens a
        // readable connection.
        if (!isOpen()) {
            database = dbHelper.getReadableDatabase();
            open = true;
        }
        return this;
    }

    @Override
    public LogSpotDatabase openWritable() {
        return openWritableDb();
    }

    public LogExtrasDatabase openWritableDb() {
        dbHelper = ExtrasDatabase.getInstance(context);
        // Reopen a read-only connection as writable.
        if (isOpen() && database.isReadOnly()) {
            close();
        }
        // After the close above, or when nothing was open, a writable connection is opened and
        // open is set.
        if (!isOpen()) {
            database = dbHelper.getWritableDatabase();
            open = true;
        }
        return this;
    }

    public ArrayList<Identifiable> getLogs() {
        ArrayList<Identifiable> result = new ArrayList<Identifiable>();
        // Each row is read the same way as in getLog, with one extra photo query per log.
        Cursor cursor = queryLogs();
        if (cursor.moveToFirst()) {
            do {
                LogEntry logEntry = new LogEntry();
                readLog(logEntry, cursor);
                Spot spot = new Spot();
                readSpotStats(spot, cursor);
                logEntry.setSpot(spot);
                Conditions conditions = (Conditions) logEntry.getDescription();
                fillLogExtras(conditions, cursor);
                logEntry.setDescription(conditions);
                logEntry.setPhotoLogs(getPhotosForLog(logEntry.getId()));
                result.add(logEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Collects logs changed since lastUpdated, each with its extras packed as ConditionsData for
     * sync.
     */
    public ArrayList<LogSyncRecord> getLogChanges(long lastUpdated) {
        ArrayList<LogSyncRecord> syncData = new ArrayList<LogSyncRecord>();
        Cursor cursor = queryLogSync(lastUpdated);
        if (cursor.moveToFirst()) {
            do {
                LogSyncRecord log = new LogSyncRecord(readSyncRecord(cursor));
                readLogSyncRecord(log, cursor);
                ConditionsData cd = new ConditionsData();
                // Extras come from the same cursor row as the sync record, and a null board
                // becomes the empty string here.
                cd = fillExtrasRecord(cd, cursor);
                log.setConditions(cd);
                syncData.add(log);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return syncData;
    }

    /**
     * The local id of the newest log at the spot with this server id, or 0 when there is none.
     */
    public long findLocalLogId(long spotServerId) {
        // spot_sync maps local spot ids to server ids. The newest log by timestamp wins, and the
        // id is bound as a string parameter.
        Cursor cursor = database.rawQuery("SELECT log._id FROM log JOIN spot_sync ON log.spot_id = spot_sync.local_id"
                + " WHERE spot_sync.server_id = ? ORDER BY log.timestamp DESC LIMIT 1", new String[] {Long.toString(spotServerId)});
        long logId = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return logId;
    }

    public Spot getLogSpot(long logId) {
        // Goes through the full getLog, photo query included, just to reach the spot.
        return getLog(logId).getSpot();
    }

    /**
     * Saves the spot of the log.
     */
    public boolean saveSpot(long logId, Spot spot) {
        // Edits the spot whose id the log currently points at, using the data from the spot
        // argument.
        return editSpot(getLogSpot(logId).getId(), spot);
    }
}
