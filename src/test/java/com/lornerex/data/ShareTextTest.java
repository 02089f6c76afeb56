/*
 * Checks the share texts of a log and of its spot after both arrive as server sync records. A spot
 * with server id 42 and a log pointing to it go into the database, are read back as local objects,
 * and each built text must contain every listed part. Before each test the app's singletons are
 * dropped, so the database instance is built fresh for this test's application.
 */
package com.lornerex.data;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.storage.db.LogExtrasDatabase;
import app.sync.LogSyncRecord;
import app.sync.SpotSyncRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppState;

@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() {
        AppState.reset();
    }

    @Test
    public void shareTextsDescribeTheLogAndTheSpotAndLinkToTheServerRecords() {
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openWritableDb();
        SpotSyncRecord spot = new SpotSyncRecord();
        spot.serverId = 42;
        spot.lastUpdate = 100;
        spot.name = "Lake";
        spot.locality = "Town";
        spot.latitude = 45.5;
        spot.longitude = 9.25;
        db.applySpotSync(spot);
        LogSyncRecord log = new LogSyncRecord(new LogSyncRecord());
        log.serverId = 7;
        log.lastUpdate = 100;
        // The log names its spot by the spot's server id, the one set above, not by a local row
        // id.
        log.spotServerId = 42;
        log.timestamp = 1700000000L;
        log.score = 4;
        log.length = 2f;
        log.comment = "planing all day";
        log.setConditions(new app.sync.wind.ConditionsData());
        db.applyLogSync(log);
        long spotId = db.findSpotLocalId(42);
        long logId = db.findLocalLogId(42);
        Spot stored = db.getSpot(spotId);
        LogEntry entry = db.getLog(logId);
        db.close();

        // Expected: score 4 reads as Fantastic and the default ConditionsData as flat water. The
        // map query uses six decimals while the spot text shows 45.5 and 9.25. Each full-info link
        // ends in the server id, 7 for the log and 42 for the spot, and Sessions counts the spot's
        // one log.
        String summary = entry.buildSummary(context);
        for (String part : new String[] {"Spot: Lake, Town", "Length: 2 h", "Score: Fantastic", "Comment: planing all day",
                "maps?q=45.500000,9.250000", "Water: Flat", "Full info: http://windsurf-logbook.example/log/7"}) {
            assertTrue(part + " in " + summary, summary.contains(part));
        }
        String info = stored.buildInfoText(context);
        for (String part : new String[] {"Spot: Lake, Town", "Lat: 45.5", "Lon: 9.25", "Sessions: 1",
                "Full info: http://windsurf-logbook.example/spot/42"}) {
            assertTrue(part + " in " + info, info.contains(part));
        }
    }
}
