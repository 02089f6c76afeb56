/*
 * Puts the app back to a fresh start between tests by setting its static singleton fields to null
 * through reflection; newDevice also erases the stored database, preferences and files.
 */
package testutil;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a fresh application; the app's singletons are dropped too, as a
 * new process would start without them.
 */
public class AppState {

    /**
     * Pairs of a fully qualified class name and the name of its static field; each field is set to
     * null so that no instance survives from an earlier test.
     */
    private static final String[][] SINGLETONS = {
        {"app.cache.LogSpotDatabase", "instance"}, {"app.cache.UserPrefs", "instance"},
        {"app.cache.DatabaseHelper", "instance"}, {"app.storage.db.LogExtrasDatabase", "instance"},
        {"app.storage.db.ExtrasDatabase", "instance"}, {"com.lornerex.utilities.PhotoImageLoader", "instance"},
        {"com.lornerex.utilities.AvatarImageLoader", "instance"}, {"com.lornerex.utilities.CacheManager", "instance"},
        {"com.lornerex.service.WorkerServiceManager", "instance"},
    };

    /**
     * The app as a fresh install on another device: no database, preferences or files.
     */
    public static void newDevice() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The database is closed while its instance can still be reached, before reset drops the
        // reference. Then its file, the preferences named "private" and two stored files are
        // deleted.
        app.cache.LogSpotDatabase.getInstance(context).close();
        reset();
        context.deleteDatabase("uscite.db");
        context.getSharedPreferences("private", 0).edit().clear().commit();
        context.deleteFile("avatar.png");
        context.deleteFile("splash_screen");
    }

    public static void reset() {
        try {
            for (String[] singleton : SINGLETONS) {
                // set(null, null) works only on a static field. A renamed class or field ends in
                // IllegalStateException, so a list that has drifted from the app fails loudly.
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
