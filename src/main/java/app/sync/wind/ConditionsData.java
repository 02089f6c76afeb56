/*
 * Mutable holder for one log's windsurf conditions, starting at zero numbers and an empty board.
 */
package app.sync.wind;

import app.sync.SplashUrls;

public class ConditionsData extends SplashUrls {

    public float sail = 0;
    public String board = "";
    public int direction = 0;
    public int water = 0;
    public int wind = 0;

}
