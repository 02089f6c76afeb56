/*
 * Groups one set of sailing conditions as holder objects: sail size, board name, wind direction,
 * water state and Beaufort wind force, each created with a zero or empty default. Setters pass
 * values to those holders, the ConditionsData constructor copies every field through them, and
 * describe reads them back into a localized five-line report.
 */
package com.lornerex.data.conditions;

import android.content.Context;

import app.cache.UserPrefs;
import app.sync.wind.ConditionsData;
import com.lornerex.data.Description;
import com.lornerex.utilities.ReportBuilder;
import com.lornerex.windsurf.R;

public class Conditions extends Description {

    private SailSize sail = new SailSize(0);

    /* board name */
    private BoardName board = new BoardName("");
    private WindDirection wind = new WindDirection(0);
    private WaterCondition water = new WaterCondition(0);
    private WindSpeed speed = new WindSpeed(0);

    public Conditions() {
    }

    /**
     * The wind value from ConditionsData goes through setSpeed, so it is clamped into the Beaufort
     * range like any other caller's value.
     */
    public Conditions(ConditionsData data) {
        this();
        setSpeed(data.wind);
        setBoardName(data.board);
        setWindDegrees(data.direction);
        setSailSize(data.sail);
        setWaterIndex(data.water);
    }

    /**
     * Sets the sail size.
     *
     * @param size the sail size.
     */
    public void setSailSize(float size) {
        sail.setSize(size);
    }

    public BoardName getBoard() {
        return board;
    }

    public void setBoardName(String name) {
        this.board.setName(name);
    }

    public WindDirection getWind() {
        return wind;
    }

    public void setWindDegrees(int d) {
        wind.setDegrees(d);
    }

    public void setWindCompass(WindDirection.Compass c) {
        wind.setCompass(c);
    }

    public SailSize getSail() {
        return sail;
    }

    public WaterCondition getWater() {
        return water;
    }

    public void setWaterIndex(int index) {
        water.setPosition(index);
    }

    /**
     * Sets the wind speed in beaufort ranging 0 to 12.
     *
     * @param index beaufort speed value.
     */
    public void setSpeed(int index) {
        // Clamps instead of failing: -3 gives FORCE_0 and 15 gives FORCE_12. An in-range 5 picks
        // values()[5], FORCE_5, which relies on the enum's declaration order matching the force
        // number.
        if (index < 0) {
            this.speed.setForce(WindSpeed.BeaufortForce.FORCE_0);
        } else if (index > 12) {
            this.speed.setForce(WindSpeed.BeaufortForce.FORCE_12);
        } else {
            this.speed.setForce(WindSpeed.BeaufortForce.values()[index]);
        }
    }

    public WindSpeed getSpeed() {
        return speed;
    }

    @Override
    public String describe(Context context) {
        ReportBuilder rb = new ReportBuilder(context);
        // Lines come out in a fixed order: water, wind speed, direction, board, sail. The speed
        // text follows the unit stored in user preferences.
        rb.appendLine(R.string.water, context.getString(getWater().getLabelRes()));
        rb.appendLine(R.string.wind, getSpeed().formatWithUnit(UserPrefs.getInstance(context).getSpeedUnits()));
        rb.appendLine(R.string.direction, context.getString(getWind().getCompassLabelRes()));
        rb.appendLine(R.string.board, getBoard().getName());
        rb.appendLine(R.string.sail, "" + getSail().size);
        return rb.getText();
    }
}
