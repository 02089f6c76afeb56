/*
 * Checks the app's data rules without a device: the text form and matching of log filters,
 * relative times, great-circle distances, spot positions, the sixteen-point compass, Beaufort wind
 * labels and finding a nearby spot. Most tests build entries through the log helper and compare
 * each result with a worked value, often on both sides of a boundary. Filters are usually rebuilt
 * from their own text before matching, so the parsing is tested along with the matching.
 */
package com.lornerex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lornerex.data.conditions.Conditions;
import com.lornerex.data.conditions.WindDirection.Compass;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.utilities.DurationUnit;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.LogFilter.FilterCriterion;
import com.lornerex.utilities.TimeAgo;

import org.junit.Test;

public class DataRulesTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used for both dates and time offsets below.
     */
    private static final long DAY = 86400000L;

    /**
     * Builds an entry at a spot of the given name at latitude 45, longitude 9, and sets its date,
     * score, water index, wind force and wind degrees; the cast relies on a new entry's
     * description being a Conditions object.
     */
    private static LogEntry log(String spotName, long millis, int score, int water, int wind, int degrees) {
        LogEntry log = new LogEntry();
        log.setSpot(new Spot(spotName, "Town", "", 45, 9, false));
        log.setDateMillis(millis);
        log.setScore(score);
        Conditions conditions = (Conditions) log.getDescription();
        conditions.setWaterIndex(water);
        conditions.setSpeed(wind);
        conditions.setWindDegrees(degrees);
        return log;
    }

    @Test
    public void logFilterTextRoundTripsEveryCriterion() {
        LogFilter filter = new LogFilter();
        // The value holds & and =, and = is what separates a name from its value in the text form
        // (see the last case), so the round trip shows that such values survive.
        filter.setCriterion(FilterCriterion.SPOT, "Lake & Bay=1");
        filter.setCriterion(FilterCriterion.AT_LEAST_DATE, "1000");
        filter.setCriterion(FilterCriterion.AT_MOST_DATE, "2000");
        filter.setCriterion(FilterCriterion.AT_LEAST_SCORE, "3");
        filter.setCriterion(FilterCriterion.MATCH_WATER, "2");
        filter.setCriterion(FilterCriterion.AT_LEAST_WIND, "4");
        filter.setCriterion(FilterCriterion.MATCH_DIRECTION, "90");

        // Rebuilding from getText must give an equal criteria map; empty, null and unknown-name
        // text each give a filter with no criteria instead of failing.
        assertEquals(filter.getCriteria(), new LogFilter(filter.getText()).getCriteria());
        assertTrue(new LogFilter("").getCriteria().isEmpty());
        assertTrue(new LogFilter((String) null).getCriteria().isEmpty());
        assertTrue(new LogFilter("NOT_A_CRITERION=1").getCriteria().isEmpty());
    }

    @Test
    public void logFilterMatchesEachCriterionAlone() {
        // The entry is at Lake on day 10 with score 3, water index 1, wind force 5 and 90 degrees;
        // each case pairs one criterion value with whether that criterion alone should match.
        LogEntry entry = log("Lake", 10 * DAY, 3, 1, 5, 90);
        // The date, score and wind limits are inclusive: exactly 10 days passes both date bounds,
        // and one millisecond past either bound fails. Direction is not compared exactly: 95 still
        // matches the entry's 90 while 112 does not, consistent with 22.5-degree sectors where E
        // runs from 78.75 to 101.25.
        Object[][] cases = {
            {FilterCriterion.SPOT, "Lake", true}, {FilterCriterion.SPOT, "Sea", false},
            {FilterCriterion.SPOT, "\u00a3hd#aj<keryt!", true},
            {FilterCriterion.AT_LEAST_DATE, "" + 10 * DAY, true}, {FilterCriterion.AT_LEAST_DATE, "" + (10 * DAY + 1), false},
            {FilterCriterion.AT_MOST_DATE, "" + 10 * DAY, true}, {FilterCriterion.AT_MOST_DATE, "" + (10 * DAY - 1), false},
            {FilterCriterion.AT_LEAST_SCORE, "3", true}, {FilterCriterion.AT_LEAST_SCORE, "4", false},
            {FilterCriterion.MATCH_WATER, "1", true}, {FilterCriterion.MATCH_WATER, "0", false},
            {FilterCriterion.AT_LEAST_WIND, "5", true}, {FilterCriterion.AT_LEAST_WIND, "6", false},
            {FilterCriterion.MATCH_DIRECTION, "95", true}, {FilterCriterion.MATCH_DIRECTION, "112", false},
        };
        for (Object[] c : cases) {
            LogFilter filter = new LogFilter();
            filter.setCriterion((FilterCriterion) c[0], (String) c[1]);
            // The message names the failing case, and rebuilding from getText puts every criterion
            // through parsing.
            assertEquals(c[0] + "=" + c[1], c[2], new LogFilter(filter.getText()).matches(entry));
        }
    }

    @Test
    public void logFilterNeedsEveryCriterionTogether() {
        // Criteria combine with AND: the entry needs both the spot and a score of at least 2, so a
        // low score at Lake and a high score at Sea both fail.
        LogFilter filter = new LogFilter();
        filter.setCriterion(FilterCriterion.SPOT, "Lake");
        filter.setCriterion(FilterCriterion.AT_LEAST_SCORE, "2");
        assertTrue(filter.matches(log("Lake", DAY, 2, 0, 0, 0)));
        assertFalse(filter.matches(log("Lake", DAY, 1, 0, 0, 0)));
        assertFalse(filter.matches(log("Sea", DAY, 5, 0, 0, 0)));
    }

    @Test
    public void timeAgoGivesTheLargestUnitInThePastAndTheFuture() {
        // now is read once, so a few milliseconds pass before each timeAgo call; the extra minute
        // or hour in most cases keeps the amount from slipping across a unit boundary in that
        // time.
        long now = System.currentTimeMillis();
        // Each case is a time, the expected amount, the unit and whether it lies in the past; the
        // largest whole unit wins, so 3 hours 1 minute gives 3 hours, 65 days gives 2 months, 400
        // days gives 1 year, and 2 days 1 hour ahead gives 2 days in the future.
        Object[][] cases = {
            {now - 5 * 60000L, 5, DurationUnit.MINUTES, true},
            {now - 3 * 3600000L - 60000L, 3, DurationUnit.HOURS, true},
            {now - 3 * DAY - 3600000L, 3, DurationUnit.DAYS, true},
            {now - 65 * DAY, 2, DurationUnit.MONTHS, true},
            {now - 400 * DAY, 1, DurationUnit.YEARS, true},
            {now + 2 * DAY + 3600000L, 2, DurationUnit.DAYS, false},
        };
        for (Object[] c : cases) {
            TimeAgo ago = CalendarDate.timeAgo((Long) c[0]);
            assertEquals(c[1], ago.getAmount());
            assertEquals(c[2], ago.getUnit());
            assertEquals(c[3], ago.isPast());
        }
    }

    @Test
    public void distanceMetersFollowsTheGreatCircle() {
        // One degree of longitude on the equator is 2π × 6,371,000 m / 360 ≈ 111,195 m, the value
        // for a sphere of radius 6,371 km. The same point gives 0 at any latitude, and swapping
        // the two ends gives the same distance.
        assertEquals(111195, GeoPoint.distanceMeters(0, 0, 0, 1), 1);
        assertEquals(0, GeoPoint.distanceMeters(45, 9, 45, 9), 0.01);
        assertEquals(0, GeoPoint.distanceMeters(30.34, 9, 30.34, 9), 0.01);
        assertEquals(GeoPoint.distanceMeters(45, 9, 46, 10), GeoPoint.distanceMeters(46, 10, 45, 9), 0.001);
    }

    @Test
    public void aSpotsPositionFollowsItsCoordinates() {
        // getPosition must follow the latest setLatitude and setLongitude, not only the
        // coordinates given at construction.
        Spot spot = new Spot(45, 9);
        assertEquals(45, spot.getPosition().latitude, 0);
        spot.setLatitude(46);
        spot.setLongitude(10);
        assertEquals(46, spot.getPosition().latitude, 0);
        assertEquals(10, spot.getPosition().longitude, 0);
    }

    @Test
    public void windDirectionMapsDegreesToSixteenPoints() {
        // Compass.values() must list the points clockwise from N, each 22.5 degrees on, so index i
        // comes from round(i × 22.5): 1 from 23, 2 from 45, 15 from 338.
        Compass[] points = Compass.values();
        for (int i = 0; i < 16; i++) {
            assertSame(points[i], Compass.fromDegrees((int) Math.round(i * 22.5)));
        }
        // Sector edges lie halfway between points: 11 is still N while 12 is already NNE, and the
        // sector wraps past 360, so 355 is N while 348 is NNW.
        assertSame(Compass.N, Compass.fromDegrees(11));
        assertSame(Compass.NNE, Compass.fromDegrees(12));
        assertSame(Compass.N, Compass.fromDegrees(355));
        assertSame(Compass.NNW, Compass.fromDegrees(348));
    }

    @Test
    public void windSpeedShowsBeaufortWithKnotsOrMetresPerSecond() {
        // Force 4 shows Beaufort with the knot range for both Kn and Bft, while m/s shows only the
        // metres-per-second range.
        WindSpeed speed = new WindSpeed(4);
        assertEquals("4 Bft / 11-16 Kn", speed.formatWithUnit(WindSpeed.SpeedUnit.Kn));
        assertEquals("4 Bft / 11-16 Kn", speed.formatWithUnit(WindSpeed.SpeedUnit.Bft));
        assertEquals("5.2-8.2 m/s", speed.formatWithUnit(WindSpeed.SpeedUnit.MeterPs));
        // There are thirteen labels, forces 0 to 12, each pairing the force with its range in the
        // chosen unit.
        assertEquals(13, WindSpeed.buildLabels(WindSpeed.SpeedUnit.MeterPs).length);
        assertEquals("1 Bft / 0.5-1.5 m/s", WindSpeed.buildLabels(WindSpeed.SpeedUnit.MeterPs)[1]);
        // new WindSpeed(13) is expected to give FORCE_0, while setSpeed(15) on Conditions is
        // expected to leave position 12.
        assertEquals(WindSpeed.BeaufortForce.FORCE_0, new WindSpeed(13).getForce());
        Conditions conditions = new Conditions();
        conditions.setSpeed(15);
        assertEquals(12, conditions.getSpeed().getPosition());
    }

    @Test
    public void spotListFindsTheFirstSpotWithinTwoKilometres() {
        // A degree of latitude is about 111 km, so Far is about 11 km from the search point, Near
        // about 1.1 km and Nearer about 111 m. findSpot returns Near, the first spot in list order
        // within 2 km, even though Nearer is closer.
        SpotList list = new SpotList();
        Spot far = new Spot("Far", "A", "", 45.1, 9, false);
        Spot near = new Spot("Near", "B", "", 45.01, 9, false);
        Spot nearer = new Spot("Nearer", "C", "", 45.001, 9, false);
        list.addSpot(far);
        list.addSpot(near);
        list.addSpot(nearer);
        assertSame(near, list.findSpot(new GeoPoint(45, 9)));
        // A point one degree north is about 111 km from all three spots, so nothing is found; an
        // empty list finds nothing either.
        assertNull(list.findSpot(new GeoPoint(46, 9)));
        assertNull(new SpotList().findSpot(new GeoPoint(45, 9)));
    }
}
