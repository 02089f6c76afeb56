/*
 * Gathers surf logs and spots from LogExtrasDatabase, optionally narrows them with a LogFilter
 * query, and derives totals, averages, top spots and the score, water and wind levels that account
 * for the most hours. load drives the run: it reads the data, filters, writes per-spot session
 * counts and hours onto the Spot objects, stores every StatKey in the stats map and calls the
 * listener before returning. Until load has run, getStat returns null for every key, and
 * buildSummary depends on those values.
 */
package com.lornerex.data;

import android.content.Context;

import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;
import com.lornerex.data.conditions.Conditions;
import com.lornerex.data.conditions.WaterCondition;
import com.lornerex.data.conditions.WaterTally;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.data.conditions.WindTally;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.ReportBuilder;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SurfStats {

    public static enum StatKey {
        NUM_LOGS,
        NUM_SPOTS,
        TOP_SPOT_BY_LOGS,
        TOP_SPOT_BY_TIME,
        TOTAL_LENGTH,
        LIFE_PERMILLE,
        AVG_HOURS_PER_LOG,
        MOST_FREQUENT_SCORE,
        MOST_FREQUENT_SCORE_TIME,
        MOST_FREQUENT_SCORE_PERCENT,
        MOST_FREQUENT_WATER,
        MOST_FREQUENT_WATER_TIME,
        MOST_FREQUENT_WATER_PERCENT,
        MOST_FREQUENT_WIND,
        MOST_FREQUENT_WIND_TIME,
        MOST_FREQUENT_WIND_PERCENT
        ;
    }

    /**
     * Values have mixed types (Long counts, Float hours and percentages, Spot objects and tally
     * fields), so each reader casts to the type computeStats stored under that key.
     */
    private HashMap<StatKey, Object> stats = new HashMap<StatKey, Object>(StatKey.values().length);

    private LogExtrasDatabase logStore;

    private long firstLogTime;

    private long lastLogTime;

    private ArrayList<Identifiable> logs;

    private ArrayList<Identifiable> spots;

    private Context context;

    private StatsListener listener;

    public SurfStats(Context context, StatsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps only the logs that the filter text matches and rebuilds spots as the distinct spots of
     * those logs, deduplicated by id, in the order of their first matching log. If the text yields
     * no criteria, both lists stay as loaded.
     */
    private void filterSpots(CharSequence nameFilter) {
        // The cast requires the filter to be a String at runtime; any other CharSequence throws
        // ClassCastException.
        LogFilter lf = new LogFilter((String) nameFilter);
        HashMap<LogFilter.FilterCriterion, String> criteria = lf.getCriteria();

        ArrayList<Identifiable> filteredLogs = new ArrayList<Identifiable>();
        ArrayList<Identifiable> filteredSpots = new ArrayList<Identifiable>();
        HashSet<Long> unique = new HashSet<Long>();
        if (!criteria.isEmpty()) {
            for (Identifiable item: logs) {
                if (lf.matches(item)) {
                    filteredLogs.add(item);
                    LogEntry le = (LogEntry) item;
                    // HashSet.add returns false for an id already seen, so a spot with five
                    // matching logs is added once, as the Spot object held by its first matching
                    // log.
                    if (unique.add(le.getSpot().getId())) {
                        filteredSpots.add(le.getSpot());
                    }
                }
            }

            logs = filteredLogs;
            spots = filteredSpots;
        }
    }

    /**
     * Sums log hours per score level rather than counting logs, then keeps the level with the
     * largest sum. For logs of 2 h GOOD, 1 h NOT_BAD and 1.5 h GOOD, the result is GOOD with 3.5
     * h.
     */
    private Tally findMostFrequentScore() {
        Tally mostFrequent = new Tally();
        ArrayList<Tally> collection = new ArrayList<Tally>();
        for (ScoreSelection.ScoreLevel  e: ScoreSelection.ScoreLevel.values()) {
            Tally tally = new Tally();
            tally.level = e.ordinal();
            for (Identifiable item: logs) {
                LogEntry le = (LogEntry) item;
                if (le.getScore().getLevel() == e) {
                    tally.time += le.getLength().getHours();
                }
            }
            collection.add(tally);
        }

        // Strict greater-than keeps the lowest ordinal among tied levels; if no level has positive
        // hours, the fresh Tally with level 0 and time 0 is returned.
        for (Tally tally: collection) {
            if (tally.time > mostFrequent.time) {
                mostFrequent = tally;
            }
        }

        return mostFrequent;
    }

    /**
     * Uses the same hours-weighted ranking over water states, matching each log's water position
     * to the state ordinal; ties go to the lower ordinal.
     */
    private WaterTally findMostFrequentWater() {
        WaterTally mostFrequent = new WaterTally();
        ArrayList<WaterTally> collection = new ArrayList<WaterTally>();
        for (WaterCondition.WaterState e: WaterCondition.WaterState.values()) {
            WaterTally tally = new WaterTally();
            tally.level = e.ordinal();
            for (Identifiable item: logs) {
                LogEntry le = (LogEntry) item;
                Conditions cnd = (Conditions) le.getDescription();
                if (cnd.getWater().getPosition() == tally.level) {
                    tally.time += le.getLength().getHours();
                }
            }
            collection.add(tally);
        }

        for (WaterTally tally: collection) {
            if (tally.time > mostFrequent.time) {
                mostFrequent = tally;
            }
        }

        return mostFrequent;
    }

    /**
     * Ranks Beaufort forces by total hours in the same way, comparing force objects directly
     * instead of ordinals.
     */
    private WindTally findMostFrequentWind() {
        WindTally mostFrequent = new WindTally();
        ArrayList<WindTally> collection = new ArrayList<WindTally>();
        for (WindSpeed.BeaufortForce e: WindSpeed.BeaufortForce.values()) {
            WindTally tally = new WindTally();
            tally.force = e;
            for (Identifiable item: logs) {
                LogEntry le = (LogEntry) item;
                Conditions cnd = (Conditions) le.getDescription();
                if (cnd.getSpeed().getForce() == tally.force) {
                    tally.time += le.getLength().getHours();
                }
            }
            collection.add(tally);
        }

        for (WindTally tally: collection) {
            if (tally.time > mostFrequent.time) {
                mostFrequent = tally;
            }
        }

        return mostFrequent;
    }

    private float sumLength() {
        float totalTime = 0;
        for (Identifiable item: logs) {
            totalTime += ((LogEntry) item).getLength().getHours();
        }
        return totalTime;
    }

    private void computeSpotStats() {
        // Overwrites the session count and, in the rating, the total hours on each Spot object;
        // after filtering they cover only matching logs. This must run before computeStats, which
        // ranks spots by these fields.
        for (Identifiable item: spots) {
            int sessionCount = 0;
            float hours = 0.0f;
            Spot spot = (Spot) item;
            for (Identifiable iEntry: logs) {
                LogEntry entry = (LogEntry) iEntry;
                if (entry.getSpot().getId() == spot.getId()) {
                    sessionCount++;
                    hours += entry.getLength().getHours();
                }
            }
            spot.setSessionCount(sessionCount);
            spot.setRating(hours);
        }
    }

    private void computeStats() {
        long numLogs = logs.size();
        long numSpots = spots.size();
        float totalTime = sumLength();
        // Guards the division: with no logs the average is 0 rather than the NaN that 0/0 would
        // give.
        float averageTime = numLogs > 0 ? totalTime / numLogs : 0.0f;
        // The span is read from logStore.minLogTimestamp, which filterSpots never touches, so
        // filtering lowers totalTime but not this span.
        float durationHrs = CalendarDate.hoursSince(logStore.minLogTimestamp());
        float permille = 0.0f; // permille of hours in your life spent surfing
        if (durationHrs > 0.0f) {
            // Example: 50 hours over a span of 10000 hours gives 50 / 10000 * 1000 = 5 permille; a
            // span of zero or less leaves 0.
            permille = totalTime / durationHrs * 1000.0f;
        }
        // Each ranking starts from a blank Spot, and that blank Spot is what gets stored if spots
        // is empty.
        Spot topByLogs = new Spot();
        Spot topByTime = new Spot();
        for (Identifiable item: spots) {
            Spot spot = (Spot) item;
            // Greater-or-equal lets a later spot replace an earlier one with the same count or
            // hours, so ties go to the last spot in the list.
            if (spot.getSessionCount() >= topByLogs.getSessionCount()) {
                topByLogs = spot;
            }
            if (spot.getRating() >= topByTime.getRating()) {
                topByTime = spot;
            }
        }

        Tally tally = findMostFrequentScore();
        WaterTally freqWater = findMostFrequentWater();
        WindTally freqWind = findMostFrequentWind();

        logStore.close();

        putStat(StatKey.NUM_LOGS, Long.valueOf(numLogs));
        putStat(StatKey.NUM_SPOTS, Long.valueOf(numSpots));
        putStat(StatKey.TOP_SPOT_BY_LOGS, topByLogs);
        putStat(StatKey.TOP_SPOT_BY_TIME, topByTime);
        putStat(StatKey.TOTAL_LENGTH, totalTime);
        putStat(StatKey.LIFE_PERMILLE, permille);
        putStat(StatKey.AVG_HOURS_PER_LOG, averageTime);

        putStat(StatKey.MOST_FREQUENT_WATER, freqWater.level);
        putStat(StatKey.MOST_FREQUENT_WATER_TIME, freqWater.time);
        // Each share is that level's hours over total hours times 100, e.g. 3.5 of 5 hours gives
        // 70; with no hours the share is 0.
        float percent = totalTime > 0.0f ? freqWater.time / totalTime * 100.0f : 0.0f;
        putStat(StatKey.MOST_FREQUENT_WATER_PERCENT, percent);
        putStat(StatKey.MOST_FREQUENT_SCORE, tally.level);
        putStat(StatKey.MOST_FREQUENT_SCORE_TIME, tally.time);
        percent = totalTime > 0 ? tally.time / totalTime * 100.0f : 0.0f;
        putStat(StatKey.MOST_FREQUENT_SCORE_PERCENT, percent);
        putStat(StatKey.MOST_FREQUENT_WIND, freqWind.force);
        putStat(StatKey.MOST_FREQUENT_WIND_TIME, freqWind.time);
        percent = totalTime > 0 ? freqWind.time / totalTime * 100.0f : 0.0f;
        putStat(StatKey.MOST_FREQUENT_WIND_PERCENT, percent);

        notifyListener();
    }

    public long getLastLogTime() {
        return lastLogTime;
    }

    public Object getStat(StatKey key) {
        return stats.get(key);
    }

    public void putStat(StatKey key, Object value) {
        stats.put(key, value);
    }

    public void load(CharSequence filter) {
        // The store is opened readable and kept in a field because computeStats queries it again.
        LogExtrasDatabase logStore = LogExtrasDatabase.getInstance(context);
        logStore.openReadableDb();
        this.logStore = logStore;

        logs = logStore.getLogs();

        spots = logStore.getSpots();

        // buildSummary formats firstLogTime as a date.
        firstLogTime = logStore.minLogTimestamp();

        // Both timestamps come straight from the store, so a filter does not change them.
        lastLogTime = logStore.maxLogTimestamp();

        // A null filter, or one equal to "", keeps every log and spot.
        if (filter != null && !filter.equals("")) {
            filterSpots(filter);
        }

        computeSpotStats();
        computeStats();

        logStore.close();
    }

    public long getFirstLogTime() {
        return firstLogTime;
    }

    public void notifyListener() {
        listener.onStatsReady(this);
    }

    /**
     * Formats the stored stats into labelled text lines through ReportBuilder, casting each value
     * to the type computeStats stored, so it must follow load.
     */
    public String buildSummary() {
        ReportBuilder report = new ReportBuilder(context);

        report.appendLine(R.string.total_records, "" + (Long)getStat(StatKey.NUM_LOGS));
        report.appendLine(R.string.num_spots, "" + (Long)getStat(StatKey.NUM_SPOTS));
        report.appendLine(R.string.surfing_time, ReportBuilder.formatNumber((Float) getStat(StatKey.TOTAL_LENGTH)) + " " + context.getString(R.string.hours));
        report.appendLine(R.string.average_length_per_log, "" + ReportBuilder.formatNumber((Float) getStat(StatKey.AVG_HOURS_PER_LOG)));
        report.appendLine(R.string.life_permille, ReportBuilder.formatNumber((Float) getStat(StatKey.LIFE_PERMILLE)) +
                " " + context.getString(R.string.of_your_life_is_spent_surfing) + " " + (new CalendarDate(getFirstLogTime())).formatDate(context));

        Spot spot = (Spot) getStat(StatKey.TOP_SPOT_BY_LOGS);
        report.appendLine(R.string.top_spot_by_logs, spot.getName() + ", " + spot.getAddress());
        spot = (Spot) getStat(StatKey.TOP_SPOT_BY_TIME);
        report.appendLine(R.string.top_spot_by_hours, spot.getName() + ", " + spot.getAddress());

        // Stored ordinals are turned back into condition and score objects only to look up their
        // label strings.
        WaterCondition water = new WaterCondition((Integer) getStat(StatKey.MOST_FREQUENT_WATER));
        report.appendLine(R.string.most_frequent_water_condition, context.getString(water.getLabelRes()) +
                ", " + getStat(StatKey.MOST_FREQUENT_WATER_TIME) + " " + context.getString(R.string.hours) + " " +
                context.getString(R.string.equivalent_to) + " " + ReportBuilder.formatNumber((Float) getStat(StatKey.MOST_FREQUENT_WATER_PERCENT)) +
                "% " + context.getString(R.string.of_total_surf_time));

        ScoreSelection score = new ScoreSelection(((Integer) getStat(StatKey.MOST_FREQUENT_SCORE)).intValue());
        report.appendLine(R.string.average_score, context.getString(score.getLabelResource()) +
                ", " + getStat(StatKey.MOST_FREQUENT_SCORE_TIME) + " " + context.getString(R.string.hours) + " " +
                context.getString(R.string.equivalent_to) + " " + ReportBuilder.formatNumber((Float) getStat(StatKey.MOST_FREQUENT_SCORE_PERCENT)) +
                "% " + context.getString(R.string.of_total_surf_time));

        // A positive server id extends the link to that user's page, e.g. id 42 gives the site URL
        // plus /user/42; otherwise the bare site URL is used.
        long userId = UserPrefs.getInstance(context).getUserServerId();
        String url = context.getString(R.string.web_site_url);
        url = userId > 0 ? url + "/user/" + userId: url;
        report.appendLine(R.string.full_info, url);

        return report.getText();
    }

    /**
     * Receives the SurfStats instance once computeStats has filled the map.
     */
    public interface StatsListener {
        public void onStatsReady(SurfStats stats);
    }
}
