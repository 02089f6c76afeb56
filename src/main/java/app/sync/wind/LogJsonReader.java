/*
 * Reads log records from JSON through the Jackson parser held by the base class in `reader`. Each
 * parse method reads one object token by token. It maps known keys either to a record or to a
 * ConditionsData, then attaches the conditions to the record. parseLog appends the result to
 * `items`, and parseCommunityLog returns it. Any of the following aborts the object and leaves the
 * parser partway through it: an unknown key, a numeric value that reads as the -1 sentinel, a
 * required text value that is not a string, or an exception.
 */
package app.sync.wind;

import app.sync.CommunityLog;
import app.sync.ResponseParser;
import app.sync.LogSyncRecord;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads logs and log entries, with their windsurf conditions, from a JSON document.
 */
public class LogJsonReader extends ResponseParser {

    public LogJsonReader(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Parses one log object into a LogSyncRecord with its conditions and appends it to items. Returns
     * false, adding nothing, on a rejected field, an unknown key or any exception.
     */
    @Override
    protected boolean parseLog(boolean embedded) {
        LogSyncRecord item = new LogSyncRecord();
        // Condition keys that never appear keep the ConditionsData defaults, so an object without
        // "wind" still yields a wind of 0.
        ConditionsData cd = new ConditionsData();
        try {
            // When embedded is false the object start is read here and must be START_OBJECT;
            // when true, the start is taken as already read.
            if ( ! embedded && reader.nextToken() != JsonToken.START_OBJECT) {
                return false;
            }
            // Keys may come in any order, and a repeated key overwrites the earlier value. Each
            // branch reads its own value, which leaves the parser on that value, so the next
            // nextToken returns the following field name or the closing END_OBJECT.
            while (reader.nextToken() != JsonToken.END_OBJECT) {
                String key = reader.getCurrentName();
                if (key.equals("client_id")) {
                    // nextLongValue returns its default whenever the next token is not an integer.
                    // So a string such as "12", a decimal such as 1.5, and a real -1 all come back
                    // as -1 and reject the object.
                    item.localId = reader.nextLongValue(-1L);
                    if (item.localId == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("last_update")) {
                    item.lastUpdate = reader.nextLongValue(-1L);
                    if (item.lastUpdate == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("server_id")) {
                    // Int fields use the same -1 sentinel. A number too large for an int makes
                    // Jackson throw instead, and the catch below turns that into false.
                    item.serverId = reader.nextIntValue(-1);
                    if (item.serverId == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("deleted")) {
                    item.deleted = reader.nextIntValue(-1);
                    if (item.deleted == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("private")) {
                    item.isPrivate = reader.nextIntValue(-1);
                    if (item.isPrivate == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals(LogSyncRecord.TIMESTAMP_KEY)) {
                    item.timestamp = reader.nextLongValue(-1L);
                    if (item.timestamp == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals(LogSyncRecord.SCORE_KEY)) {
                    item.score = reader.nextIntValue(-1);
                    if (item.score == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals(LogSyncRecord.FOTO_KEY)) {
                    // Unlike comment and board, foto is not checked: a JSON null or any non-string
                    // value stores null here and parsing continues.
                    item.foto = reader.nextTextValue();
                    continue;
                }
                if (key.equals(LogSyncRecord.LENGTH_KEY)) {
                    // nextValue moves onto the value and getFloatValue converts it, so both 3 and
                    // 3.5 are accepted, 3 becoming 3.0f. A string or null value throws, which ends
                    // the parse with false. There is no sentinel check here, so -1 is kept.
                    reader.nextValue();
                    item.length = reader.getFloatValue();
                    continue;
                }
                if (key.equals(LogSyncRecord.COMMENT_KEY)) {
                    item.comment = reader.nextTextValue();
                    // nextTextValue gives null for any non-string token, including JSON null, so
                    // the comment must be a string. An empty string passes.
                    if (item.comment == null) {
                        return false;
                    }
                    continue;
                }
                if (key.equals(LogSyncRecord.SPOT_CLIENT_ID_KEY)) {
                    item.spotClientId = reader.nextLongValue(-1L);
                    if (item.spotClientId == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals(LogSyncRecord.SPOT_SERVER_ID_KEY)) {
                    item.spotServerId = reader.nextLongValue(-1L);
                    if (item.spotServerId == -1) {
                        return false;
                    }
                    continue;
                }
                // The keys from here to the end of the loop fill the conditions instead of the
                // record, using the same sentinel and null rules as the record fields above.
                if (key.equals("sail")) {
                    reader.nextValue();
                    cd.sail = reader.getFloatValue();
                    continue;
                }
                if (key.equals("board")) {
                    cd.board = reader.nextTextValue();
                    if (cd.board == null) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("direction")) {
                    cd.direction = reader.nextIntValue(-1);
                    if (cd.direction == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("water")) {
                    cd.water = reader.nextIntValue(-1);
                    if (cd.water == -1) {
                        return false;
                    }
                    continue;
                }
                if (key.equals("wind")) {
                    cd.wind = reader.nextIntValue(-1);
                    if (cd.wind == -1) {
                        return false;
                    }
                    continue;
                }
                // A key matching none of the branches rejects the whole object instead of being
                // skipped.
                return false;
            }
            // The conditions are attached only after END_OBJECT is reached, so only objects whose
            // every field passed get them.
            item.setConditions(cd);
            items.add(item);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses one community log object using the same token rules as parseLog, but returns the
     * record instead of adding it to items. It returns null wherever parseLog would return false.
     * It reads user name and image fields, and has no branches for the ids, the deleted and
     * private flags, or foto.
     */
    @Override
    protected CommunityLog parseCommunityLog(boolean embedded) {
        CommunityLog item = new CommunityLog();
        ConditionsData cd = new ConditionsData();
        try {
            if (!embedded && reader.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (reader.nextToken() != JsonToken.END_OBJECT) {
                String key = reader.getCurrentName();
                if (key.equals(CommunityLog.TIMESTAMP_KEY)) {
                    item.timestamp = reader.nextLongValue(-1L);
                    if (item.timestamp == -1) {
                        return null;
                    }
                    continue;
                }
                if (key.equals(CommunityLog.SCORE_KEY)) {
                    item.score = reader.nextIntValue(-1);
                    if (item.score == -1) {
                        return null;
                    }
                    continue;
                }
                if (key.equals(CommunityLog.LENGTH_KEY)) {
                    reader.nextValue();
                    item.length = reader.getFloatValue();
                    continue;
                }
                if (key.equals(CommunityLog.COMMENT_KEY)) {
                    item.comment = reader.nextTextValue();
                    if (item.comment == null) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("user_name")) {
                    item.userName = reader.nextTextValue();
                    if (item.userName == null) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("user_image_url")) {
                    // The image URL must be a string, so a JSON null here rejects the whole entry
                    // rather than leaving the URL empty.
                    item.userImageUrl = reader.nextTextValue();
                    if (item.userImageUrl == null) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("user_image_timestamp")) {
                    item.userImageTimestamp = reader.nextLongValue(-1L);
                    if (item.userImageTimestamp == -1) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("sail")) {
                    reader.nextValue();
                    cd.sail = reader.getFloatValue();
                    continue;
                }
                if (key.equals("board")) {
                    cd.board = reader.nextTextValue();
                    if (cd.board == null) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("direction")) {
                    cd.direction = reader.nextIntValue(-1);
                    if (cd.direction == -1) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("water")) {
                    cd.water = reader.nextIntValue(-1);
                    if (cd.water == -1) {
                        return null;
                    }
                    continue;
                }
                if (key.equals("wind")) {
                    cd.wind = reader.nextIntValue(-1);
                    if (cd.wind == -1) {
                        return null;
                    }
                    continue;
                }
                // As in parseLog, a key matching no branch rejects the entry, here by returning
                // null.
                return null;
            }
            item.setConditions(cd);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
