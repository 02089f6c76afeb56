/*
 * Exercises the app's local storage under Robolectric: the log database, the user preferences, the
 * community file cache and the statistics built from stored logs. Each test starts from
 * AppState.reset and a freshly fetched writable database, builds rows with the static spot and log
 * helpers, and reads them back through the same database API. The sync tests share one pattern.
 * They read a pending record from getSpotChanges or getLogChanges, copy its lastUpdate into a
 * hand-made server answer, and pass that to applySpotSync or applyLogSync, so the answer matches
 * the local version.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.storage.db.LogExtrasDatabase;
import app.sync.LogSyncRecord;
import app.sync.SpotSyncRecord;
import app.sync.SyncRecord;
import app.sync.wind.ConditionsData;

import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.Spot;
import com.lornerex.data.SpotList;
import com.lornerex.data.conditions.Conditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import testutil.AppState;

/**
 * Robolectric supplies the application context, SQLite, shared preferences, Bitmap and Uri on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LogExtrasDatabase db;

    @Before
    public void openDatabase() {
        // Reset runs before the database singleton is fetched; counts below, such as two spots
        // listed after adding two, need an empty store.
        AppState.reset();
        // Every test writes through this handle, so it must be writable.
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
    }

    /**
     * Public and static because SyncTest builds its spots and logs with these helpers; only the
     * name and latitude vary, and the locality is always Town.
     */
    public static Spot spot(String name, double lat) {
        return new Spot(name, "Town", "sandy beach", lat, 9, false);
    }

    /**
     * Fills every field the tests read back: score 3 returns as position 3, length 2f as 2 hours,
     * and the comment as text.
     */
    public static LogEntry log(Spot spot, long millis, int score) {
        LogEntry log = new LogEntry();
        log.setSpot(spot);
        log.setDateMillis(millis);
        log.setScore(score);
        log.setLength(2f);
        log.setComment("gusty");
        // The cast assumes a new LogEntry's description is a Conditions; otherwise it throws
        // ClassCastException.
        Conditions conditions = (Conditions) log.getDescription();
        conditions.setSailSize(5.3f);
        conditions.setBoardName("Freeride");
        conditions.setSpeed(4);
        conditions.setWaterIndex(1);
        conditions.setWindDegrees(90);
        return log;
    }

    /**
     * Returns the new row id, which the tests use for every later lookup.
     */
    private long addSpot(String name, double lat) {
        Spot spot = spot(name, lat);
        long id = db.addSpot(spot);
        spot.setId(id);
        return id;
    }

    @Test
    public void aLogIsSavedWithItsConditionsAndPhotoEditedAndDeleted() {
        long spotId = addSpot("Lake", 45);
        // Reads the spot back from the database, so the log refers to the stored row.
        LogEntry entry = log(db.getSpot(spotId), 1700000000000L, 3);
        PhotoLog photo = new PhotoLog();
        photo.setUri(Uri.parse("file:///sdcard/DCIM/a.jpg"));
        entry.getPhotoLogs().add(photo);
        // The photo is added to the entry's own list before insert, so insertLog stores it with
        // the log.
        long id = db.insertLog(entry);

        LogEntry stored = db.getLog(id);
        Conditions conditions = (Conditions) stored.getDescription();
        assertEquals("Lake", stored.getSpot().getName());
        assertEquals(1700000000000L, stored.getDateMillis());
        assertEquals(3, stored.getScore().getPosition());
        // Length reads back as hours: 2f goes in and 2 comes out.
        assertEquals(2f, stored.getLength().getHours(), 0);
        assertEquals("gusty", stored.getComment().getText());
        assertEquals(5.3f, conditions.getSail().getSize(), 0.001f);
        assertEquals("Freeride", conditions.getBoard().getName());
        assertEquals(4, conditions.getSpeed().getPosition());
        assertEquals(1, conditions.getWater().getPosition());
        assertEquals(90, conditions.getWind().getDegrees());
        assertEquals(1, stored.getPhotoLogs().size());
        // The photo URI string must come back unchanged.
        assertEquals("file:///sdcard/DCIM/a.jpg", stored.getPhotoLogs().get(0).getUri().toString());

        stored.setScore(5);
        ((Conditions) stored.getDescription()).setBoardName("Wave");
        // editLog returns true when it writes the score of 5 and the board Wave over the stored
        // row.
        assertTrue(db.editLog(id, stored));
        assertEquals(5, db.getLog(id).getScore().getPosition());
        assertEquals("Wave", ((Conditions) db.getLog(id).getDescription()).getBoard().getName());

        assertTrue(db.deleteLog(id) > 0);
        // A missing log comes back as an entry with id -1, not as null.
        assertEquals(-1, db.getLog(id).getId());
        // The spot's session count follows its logs, so it falls back to 0 once the only log is
        // deleted.
        assertEquals(0, db.getSpot(spotId).getSessionCount());
    }

    @Test
    public void deletingASyncedLogLeavesADeletionForTheServer() {
        long spotId = addSpot("Lake", 45);
        long id = db.insertLog(log(db.getSpot(spotId), 1700000000000L, 3));
        // Builds by hand the answer the server would give for this log, with server id 70 for the
        // log and 40 for its spot.
        LogSyncRecord ack = new LogSyncRecord(new SyncRecord());
        ack.localId = id;
        ack.serverId = 70;
        ack.spotServerId = 40;
        // Copies the stamp of the pending change, so the answer matches the local version and is
        // accepted.
        ack.lastUpdate = db.getLogChanges(0).get(0).lastUpdate;
        assertTrue(db.applyLogSync(ack));

        // The log now has server id 70, so deleting it must leave a record to send.
        db.deleteLog(id);

        ArrayList<LogSyncRecord> changes = db.getLogChanges(0);
        // Exactly one change remains, and it carries the server id with deleted set to 1.
        assertEquals(1, changes.size());
        assertEquals(70, changes.get(0).serverId);
        assertEquals(1, changes.get(0).deleted);
    }

    @Test
    public void spotsAreAddedEditedListedAndRemovedOnlyWithoutLogs() {
        long lake = addSpot("Lake", 45);
        long sea = addSpot("Sea", 44);
        // Both logs go to Lake, dated 1,600,000,000,000 and 1,700,000,000,000 ms; Sea gets none.
        db.insertLog(log(db.getSpot(lake), 1600000000000L, 1));
        db.insertLog(log(db.getSpot(lake), 1700000000000L, 2));

        Spot edited = db.getSpot(sea);
        edited.setName("Open sea");
        edited.setPrivate(true);
        assertTrue(db.editSpot(sea, edited));
        assertEquals("Open sea", db.getSpot(sea).getName());
        assertTrue(db.getSpot(sea).isPrivate());

        ArrayList<Identifiable> spots = db.getSpots();
        assertEquals(2, spots.size());
        // The list order is not assumed, so Lake is picked by id.
        Spot listedLake = (Spot) (((Spot) spots.get(0)).getId() == lake ? spots.get(0) : spots.get(1));
        // Lake's two logs give a session count of 2, and its last visit is the later date,
        // 1,700,000,000,000 rather than 1,600,000,000,000.
        assertEquals(2, listedLake.getSessionCount());
        assertEquals(1700000000000L, listedLake.getLastVisit());

        SpotList choice = db.getSpotList();
        // selectById finds Sea in the choice list, whose selected label is then the edited name.
        assertTrue(choice.selectById(sea));
        assertEquals("Open sea", choice.getSelectedLabel());

        assertFalse(db.hasNoLogs(lake));
        assertTrue(db.hasNoLogs(sea));
        // Only Sea, for which hasNoLogs reports true, is removed; countSpots then drops from 2 to
        // 1.
        assertTrue(db.removeSpot(sea) > 0);
        assertEquals(1, db.countSpots());
    }

    @Test
    public void theChangesSinceASyncIncludeNewAndDeletedSpotsAndLogs() {
        long lake = addSpot("Lake", 45);
        // Lake stays local with one log, while Gone is acknowledged below, so its removal becomes
        // a deletion to send.
        db.insertLog(log(db.getSpot(lake), 1700000000000L, 3));
        long gone = addSpot("Gone", 40);
        SpotSyncRecord ack = new SpotSyncRecord();
        ack.localId = gone;
        ack.serverId = 9;
        // Index 1 is Gone's change, since the list starts with Lake, as asserted below.
        ack.lastUpdate = db.getSpotChanges(0).get(1).lastUpdate;
        assertTrue(db.applySpotSync(ack));
        db.removeSpot(gone);

        ArrayList<SpotSyncRecord> spots = db.getSpotChanges(0);
        assertEquals(2, spots.size());
        // Lake is reported as new, under its local id.
        assertEquals("Lake", spots.get(0).name);
        assertEquals(lake, spots.get(0).localId);
        assertEquals(9, spots.get(1).serverId);
        // Gone is reported under server id 9, with deleted set to 1.
        assertEquals(1, spots.get(1).deleted);
        ArrayList<LogSyncRecord> logs = db.getLogChanges(0);
        assertEquals(1, logs.size());
        // The log refers to its spot by Lake's local id, the only id Lake has before it is
        // acknowledged.
        assertEquals(lake, logs.get(0).spotClientId);
        assertEquals(3, logs.get(0).score);
        // Conditions leave as ConditionsData, and the board name is kept.
        assertEquals("Freeride", ((ConditionsData) logs.get(0).getConditions()).board);
        // The cutoff is a minute past now, in seconds: 1,700,000,000 becomes 1,700,000,060, so
        // every stamp lies before it. Lake, never acknowledged by the server, still comes back,
        // while Gone's deletion, acknowledged with server id 9, does not.
        ArrayList<SpotSyncRecord> unsent = db.getSpotChanges(System.currentTimeMillis() / 1000 + 60);
        assertEquals(1, unsent.size());
        assertEquals("Lake", unsent.get(0).name);
    }

    /**
     * Builds a spot as the server would send it; localId 0 marks a spot this device does not know,
     * and the locality and coordinates are fixed.
     */
    private static SpotSyncRecord spotAnswer(long serverId, long localId, long lastUpdate, int deleted, String name) {
        SpotSyncRecord answer = new SpotSyncRecord();
        answer.serverId = serverId;
        answer.localId = localId;
        answer.lastUpdate = lastUpdate;
        answer.deleted = deleted;
        answer.name = name;
        answer.locality = "Town";
        answer.latitude = 45;
        answer.longitude = 9;
        return answer;
    }

    @Test
    public void theServersAnswersAboutCreatedSpotsAreApplied() {
        long accepted = addSpot("Accepted", 45);
        long rejected = addSpot("Rejected", 46);
        // Stamp of the first pending change, reused as the accepted answer's lastUpdate.
        long stamp = db.getSpotChanges(0).get(0).lastUpdate;

        // Three answers: Accepted, at the local stamp, gets server id 11; Rejected, deleted at
        // stamp + 5, is removed here; server id 13 with localId 0 becomes a new spot.
        assertTrue(db.applySpotSync(spotAnswer(11, accepted, stamp, 0, "Accepted")));
        assertTrue(db.applySpotSync(spotAnswer(12, rejected, stamp + 5, 1, "Rejected")));
        assertTrue(db.applySpotSync(spotAnswer(13, 0, stamp, 0, "From the web")));

        assertEquals(11, db.findSpotServerId(accepted));
        assertEquals(-1, db.getSpot(rejected).getId());
        assertEquals("From the web", db.getSpotByServerId(13).getName());
        // Two spots remain: Accepted and the new one from the server.
        assertEquals(2, db.countSpots());
    }

    @Test
    public void theServersAnswersAboutUpdatedSpotsAreApplied() {
        assertTrue(db.applySpotSync(spotAnswer(21, 0, 1000, 0, "Old name")));
        // Maps server id 21 to the row the answer created.
        long local = db.findSpotLocalId(21);

        // The same answer sent twice is still accepted, and 2000 is newer than 1000, so the name
        // is replaced.
        assertTrue(db.applySpotSync(spotAnswer(21, 0, 1000, 0, "Old name")));
        assertTrue(db.applySpotSync(spotAnswer(21, 0, 2000, 0, "New name")));

        assertEquals("New name", db.getSpot(local).getName());
        // An answer at 1500, older than the stored 2000, is refused with false.
        assertFalse(db.applySpotSync(spotAnswer(21, 0, 1500, 0, "Stale")));
    }

    @Test
    public void theServersAnswersAboutDeletedSpotsAreApplied() {
        assertTrue(db.applySpotSync(spotAnswer(31, 0, 1000, 0, "Acked")));
        assertTrue(db.applySpotSync(spotAnswer(32, 0, 1000, 0, "Refused")));
        assertTrue(db.applySpotSync(spotAnswer(33, 0, 1000, 0, "Deleted elsewhere")));
        // Two spots the server knows are removed locally and become pending deletions.
        db.removeSpot(db.findSpotLocalId(31));
        db.removeSpot(db.findSpotLocalId(32));
        // Stamp of the first pending deletion, used below as the server's timestamps.
        long deletedAt = db.getSpotChanges(0).get(0).lastUpdate;

        // 31: the server confirms the deletion. 32: the server answers not deleted at a later
        // stamp, which brings the spot back. 33: it was deleted on the server at 2000, so it is
        // removed here.
        assertTrue(db.applySpotSync(spotAnswer(31, 0, deletedAt, 1, "Acked")));
        assertTrue(db.applySpotSync(spotAnswer(32, 0, deletedAt + 5, 0, "Refused")));
        assertTrue(db.applySpotSync(spotAnswer(33, 0, 2000, 1, "Deleted elsewhere")));

        // Nothing later than deletedAt + 5 is left to send.
        assertTrue(db.getSpotChanges(deletedAt + 5).isEmpty());
        assertEquals("Refused", db.getSpotByServerId(32).getName());
        // getSpotByServerId returns null for an absent spot, unlike getSpot, which returns an
        // object with id -1.
        assertEquals(null, db.getSpotByServerId(33));
    }

    /**
     * Builds a log as the server would send it, always at 1,700,000,000 seconds with 1.5 hours,
     * board Slalom and one photo path.
     */
    private LogSyncRecord logAnswer(long serverId, long localId, long lastUpdate, int deleted, long spotServerId, int score) {
        LogSyncRecord answer = new LogSyncRecord(new SyncRecord());
        answer.serverId = serverId;
        answer.localId = localId;
        answer.lastUpdate = lastUpdate;
        answer.deleted = deleted;
        answer.spotServerId = spotServerId;
        answer.timestamp = 1700000000L;
        answer.score = score;
        answer.length = 1.5f;
        answer.foto = "photos/log_7.png";
        ConditionsData conditions = new ConditionsData();
        conditions.board = "Slalom";
        answer.setConditions(conditions);
        return answer;
    }

    @Test
    public void theServersAnswersAboutLogsAreApplied() {
        // The spot comes from the server as id 50, so the answers below can refer to it by
        // spotServerId.
        assertTrue(db.applySpotSync(spotAnswer(50, 0, 1000, 0, "Lake")));
        long spotId = db.findSpotLocalId(50);
        // Two identical local logs: one to accept and one to reject.
        long accepted = db.insertLog(log(db.getSpot(spotId), 1600000000000L, 1));
        long rejected = db.insertLog(log(db.getSpot(spotId), 1600000000000L, 1));
        long stamp = db.getLogChanges(0).get(0).lastUpdate;

        assertTrue(db.applyLogSync(logAnswer(61, accepted, stamp, 0, 50, 1)));
        assertTrue(db.applyLogSync(logAnswer(62, rejected, stamp + 5, 1, 50, 1)));
        // Server log 63 is created at 1000 and then updated at 2000 with score 5.
        assertTrue(db.applyLogSync(logAnswer(63, 0, 1000, 0, 50, 4)));
        long created = db.findLocalLogId(50);
        assertTrue(db.applyLogSync(logAnswer(63, 0, 2000, 0, 50, 5)));

        // Accepted now carries server id 61, rejected is gone, and the created log shows the later
        // score.
        assertEquals(61, db.findLogServerId(accepted));
        assertEquals(-1, db.getLog(rejected).getId());
        LogEntry fromServer = db.getLog(created);
        assertEquals(5, fromServer.getScore().getPosition());
        assertEquals("Slalom", ((Conditions) fromServer.getDescription()).getBoard().getName());
        // The foto string becomes the path of the log's photo.
        assertEquals("photos/log_7.png", fromServer.getPhotoLogs().get(0).getPath());

        // A deletion at 3000 removes the server-created log.
        assertTrue(db.applyLogSync(logAnswer(63, 0, 3000, 1, 50, 5)));
        assertEquals(-1, db.getLog(created).getId());
    }

    @Test
    public void userPrefsStampProfileChangesAndCarryTheProfileToAndFromTheServer() {
        UserPrefs prefs = UserPrefs.getInstance(context);
        // Zeroing the stamp first lets the check below show that the setters stamp it.
        prefs.setUserLastUpdate(0);
        // The profile is incomplete until the account and profile fields below are set.
        assertFalse(prefs.isProfileComplete());
        prefs.setUsername("ann@example.org");
        prefs.setPassword("secret");
        prefs.setNickname("Ann");
        prefs.setUserCity("Garda");
        prefs.setUserCountry("Italy");
        assertTrue(prefs.isProfileComplete());
        assertTrue(prefs.getUserLastUpdate() > 0);

        Bitmap avatar = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        // A red 20 by 20 bitmap is saved and loaded back, and its pixel at (5, 5) must still be
        // red.
        prefs.saveAvatar(avatar);
        assertEquals(Color.RED, prefs.loadAvatar().getPixel(5, 5));

        // The outgoing profile carries the nickname as userName, the city as homeCity, and a
        // non-null image once an avatar is saved.
        app.sync.AccountProfile out = prefs.createSyncData(0);
        assertEquals("Ann", out.userName);
        assertEquals("Garda", out.homeCity);
        assertNotNull(out.image);

        app.sync.AccountProfile in = new app.sync.AccountProfile();
        in.userName = "Annie";
        in.userPhrase = "planing";
        in.homeCity = "Malcesine";
        in.country = "Italy";
        in.serverId = 77;
        // The incoming stamp is 100 past the local one; applySyncData returns true and overwrites
        // the nickname, city and server id.
        in.lastUpdate = prefs.getUserLastUpdate() + 100;
        assertTrue(prefs.applySyncData(in));
        assertEquals("Annie", prefs.getNickname());
        assertEquals("Malcesine", prefs.getUserCity());
        assertEquals(77, prefs.getUserServerId());
    }

    @Test
    public void theCommunityCacheKeepsSpotsAndASpotsInfoUntilCleared() {
        CommunityFileStore store = new CommunityFileStore(context);
        app.sync.CommunitySpot spot = app.sync.CommunitySpot.create();
        spot.latitude = 45.5;
        spot.locality = "Torbole";
        // The last log time goes in as seconds and reads back as milliseconds: 1,700,000,000
        // becomes 1,700,000,000,000.
        spot.lastLogTimestamp = 1700000000L;
        ArrayList<Object> spots = new ArrayList<Object>();
        spots.add(spot);
        // The sync time is also in seconds and reads back as 1,700,000,100,000 ms.
        assertTrue(store.saveSpots(spots, 1700000100L));

        ArrayList<Identifiable> read = store.readSpots();
        assertEquals(1, read.size());
        // The community spot's locality is read back as the record's name.
        assertEquals("Torbole", ((com.lornerex.data.SpotRecord) read.get(0)).getName());
        assertEquals(1700000000000L, ((com.lornerex.data.SpotRecord) read.get(0)).getTime());
        assertEquals(1700000100000L, store.getLastSyncTime());

        app.sync.UserProfile review = new app.sync.UserProfile();
        review.userName = "bob";
        review.spotDescription = "shallow water";
        app.sync.CommunitySpotPhoto photos = new app.sync.CommunitySpotPhoto();
        // Two photo paths joined by a semicolon; they read back as a batch of two.
        photos.path = "photos/a_1.png;photos/a_2.png";
        app.sync.CommunityLog session = new app.sync.CommunityLog();
        session.userName = "bob";
        ArrayList<Object> info = new ArrayList<Object>();
        info.add(review);
        info.add(photos);
        info.add(session);
        // The extended info is stored under key 4, the same key it is read back with.
        assertTrue(store.saveExtendedInfo(info, 4));

        // Entries come back in the order saved, each as its local type: the profile as a
        // PhotoRecord whose review is the spot description, the photo paths as a PhotoLogBatch,
        // and the log as a ServerSession.
        java.util.List<com.lornerex.data.TypedEntry> entries = store.readExtendedInfo(4);
        assertEquals(3, entries.size());
        assertEquals("shallow water", ((com.lornerex.data.PhotoRecord) entries.get(0)).getReview());
        assertEquals(2, ((com.lornerex.data.PhotoLogBatch) entries.get(1)).getPhotoLogs().size());
        assertEquals("bob", ((com.lornerex.data.ServerSession) entries.get(2)).getUserName());

        com.lornerex.utilities.CacheManager.getInstance(context).clearAll();
        // After clearAll both reads return null rather than empty lists.
        assertEquals(null, store.readSpots());
        assertEquals(null, store.readExtendedInfo(4));

        // With no spot to write, the sync time alone still reaches the file.
        assertTrue(store.saveSpots(new ArrayList<Object>(), 1700000200L));
        // A fresh store reads from the file, so the empty list and the time 1,700,000,200 s, read
        // as 1,700,000,200,000 ms, must both have been written there.
        CommunityFileStore reader = new CommunityFileStore(context);
        assertEquals(0, reader.readSpots().size());
        assertEquals(1700000200000L, reader.getLastSyncTime());
    }

    @Test
    public void statsSumTheStoredLogsWithAndWithoutAFilter() {
        long lake = addSpot("Lake", 45);
        long sea = addSpot("Sea", 44);
        // Dates lie 100, 50 and 10 hours before now, and the lengths are 1, 2 and 8 hours, for a
        // total of 11.
        LogEntry first = log(db.getSpot(lake), System.currentTimeMillis() - 100 * 3600000L, 2);
        first.setLength(1f);
        db.insertLog(first);
        db.insertLog(log(db.getSpot(lake), System.currentTimeMillis() - 50 * 3600000L, 3));
        LogEntry longOne = log(db.getSpot(sea), System.currentTimeMillis() - 10 * 3600000L, 5);
        longOne.setLength(8f);
        ((Conditions) longOne.getDescription()).setWaterIndex(2);
        db.insertLog(longOne);

        final com.lornerex.data.SurfStats[] ready = new com.lornerex.data.SurfStats[1];
        // The constructor takes a callback that receives the finished stats.
        com.lornerex.data.SurfStats stats = new com.lornerex.data.SurfStats(context, s -> ready[0] = s);
        stats.load("");
        // The callback has already run when load returns, and it received the same object.
        assertEquals(stats, ready[0]);
        assertEquals(3L, stats.getStat(com.lornerex.data.SurfStats.StatKey.NUM_LOGS));
        assertEquals(2L, stats.getStat(com.lornerex.data.SurfStats.StatKey.NUM_SPOTS));
        assertEquals(11f, (Float) stats.getStat(com.lornerex.data.SurfStats.StatKey.TOTAL_LENGTH), 0.001f);
        // Lake leads by logs, 2 to 1, and Sea leads by hours, 8 to 3.
        assertEquals("Lake", ((Spot) stats.getStat(com.lornerex.data.SurfStats.StatKey.TOP_SPOT_BY_LOGS)).getName());
        assertEquals("Sea", ((Spot) stats.getStat(com.lornerex.data.SurfStats.StatKey.TOP_SPOT_BY_TIME)).getName());
        // Water 1 appears in two logs of 3 hours together, water 2 in one log of 8 hours, and 2 is
        // expected.
        assertEquals(2, stats.getStat(com.lornerex.data.SurfStats.StatKey.MOST_FREQUENT_WATER));
        String summary = stats.buildSummary();
        assertTrue(summary, summary.contains("Top spot by logs: Lake") && summary.contains("Top spot by hours: Sea"));

        com.lornerex.utilities.LogFilter filter = new com.lornerex.utilities.LogFilter();
        filter.setCriterion(com.lornerex.utilities.LogFilter.FilterCriterion.SPOT, "Lake");
        // load takes the filter's text; the empty string above meant no filter.
        stats.load(filter.getText());
        assertEquals(2L, stats.getStat(com.lornerex.data.SurfStats.StatKey.NUM_LOGS));
        assertEquals(1L, stats.getStat(com.lornerex.data.SurfStats.StatKey.NUM_SPOTS));
        assertEquals(3f, (Float) stats.getStat(com.lornerex.data.SurfStats.StatKey.TOTAL_LENGTH), 0.001f);
        // Only Lake's two logs remain: 1 + 2 = 3 hours, 3 / 2 = 1.5 per log, and water 1.
        assertEquals(1.5f, (Float) stats.getStat(com.lornerex.data.SurfStats.StatKey.AVG_HOURS_PER_LOG), 0.001f);
        assertEquals(1, stats.getStat(com.lornerex.data.SurfStats.StatKey.MOST_FREQUENT_WATER));
    }
}
