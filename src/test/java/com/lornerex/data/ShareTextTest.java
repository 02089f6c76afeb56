package com.lornerex.data;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.storage.db.LogExtrasDatabase;
import app.sync.Spot2;
import app.sync.Spot3;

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
        LogExtrasDatabase db = LogExtrasDatabase.getInstance2(context).openWritableDb();
        Spot3 spot = new Spot3();
        spot.serverId = 42;
        spot.clientId = 100;
        spot.name = "Lake";
        spot.locality = "Town";
        spot.latitude = 45.5;
        spot.longitude = 9.25;
        db.applySpotSync(spot);
        Spot2 log = new Spot2(new Spot2());
        log.serverId = 7;
        log.clientId = 100;
        log.serverId2 = 42;
        log.timestamp2 = 1700000000L;
        log.score2 = 4;
        log.length2 = 2f;
        log.comment = "planing all day";
        log.setPhoto(new app.sync.wind.ConditionsData());
        db.applySyncRequest(log);
        long spotId = db.findSpotLocalId(42);
        long logId = db.findLocalLogId(42);
        Spot stored = db.getSpot(spotId);
        LogEntry entry = db.getLog(logId);
        db.close();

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
