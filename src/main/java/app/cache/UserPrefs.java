/*
 * Stores the user's profile, account details, sync bookkeeping and display settings in the
 * SharedPreferences file named private, and keeps the avatar as avatar.png in the app's file
 * storage. Profile setters stamp userLastUpdate and avatar writes stamp avatarLastSync, and
 * getUserLastUpdate takes the later of the two. createSyncData compares that value with a caller's
 * timestamp to build an outgoing AccountProfile. applySyncData writes an incoming profile and then
 * replaces both stamps with the server's value. One shared instance is reached through
 * getInstance.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.sync.AccountProfile;

import com.lornerex.activities.SettingsActivity;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.utilities.FileUtils;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.windsurf.R;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

public class UserPrefs {
    /**
     * Created on the first getInstance call and then reused; it keeps the Context given on that
     * first call, and the contexts passed on later calls are ignored.
     */
    private static UserPrefs instance;
    private Context context;
    private SharedPreferences prefs;

    private UserPrefs(Context context) {
        prefs = context.getSharedPreferences("private", Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * The millisecond clock is divided by TimeConstants.MINUTE_MILLIS with integer division, so
     * every change inside one such unit gets the same stamp. Values compared with these stamps, as
     * in createSyncData, must use the same unit.
     */
    private long currentTimestamp() {
        return new GregorianCalendar().getTimeInMillis() / TimeConstants.MINUTE_MILLIS;
    }

    /**
     * The check-then-create is not synchronized, so callers that need exactly one instance must
     * make the first call from a single thread.
     */
    public static UserPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserPrefs(context);
        }
        return instance;
    }

    // Returns null when the profile has not changed since the given timestamp.
    public AccountProfile createSyncData(long timestamp) {
        // Stays null unless something changed after timestamp. getUserLastUpdate is the later of
        // the profile and avatar stamps, so an avatar-only change also produces a record: with
        // userLastUpdate 100, avatarLastSync 120 and timestamp 110, 120 > 110 builds the profile
        // and includes the image.
        AccountProfile result = null;
        if (getUserLastUpdate() > timestamp) {
            result = new AccountProfile();
            result.userName = getNickname();
            result.country = getUserCountry();
            result.deleted = isUserDeleted() ? 1 : 0;
            result.homeCity = getUserCity();
            // The image is sent only when the avatar itself changed after timestamp: with
            // userLastUpdate 120, avatarLastSync 90 and timestamp 110, the profile goes out with
            // image null.
            if (getAvatarLastSync() > timestamp) {
                result.image = getAvatarBase64();
            } else {
                result.image = null;
            }
            // Carries the combined stamp rather than the raw userLastUpdate key, so the receiver
            // gets the latest of the profile and avatar changes.
            result.lastUpdate = getUserLastUpdate();
            result.userPhrase = getMood();
            result.participatesInCommunity = getUserCommunity();
        }
        return result;
    }

    /**
     * Like the other profile setters, this writes the value and a fresh userLastUpdate in one
     * commit, which is what makes createSyncData pick the change up.
     */
    public synchronized void setUserCommunity(int userCommunity) {
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.putInt("userCommunity", userCommunity);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.commit();
    }

    /**
     * avatarLastSync moves only when the file opens and ImageUtils.saveAsPng reports success. If
     * opening fails, the exception is printed and neither the file nor the stamp changes.
     */
    public synchronized void saveAvatar(Bitmap avatar) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("avatar.png", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            if (ImageUtils.saveAsPng(avatar, fos)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putLong("avatarLastSync", currentTimestamp());
                prefsEditor.commit();
            }
        }
    }

    public void setMapType(SettingsActivity.MapType mapType) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stored as the enum ordinal, and the getters index values() with it, so reordering or
        // removing constants changes what saved settings mean. The same holds for checkForUpdate
        // and speedUnits.
        prefsEditor.putInt("mapType", mapType.ordinal());
        prefsEditor.commit();
    }

    public void setCheckForUpdate(SettingsActivity.UpdateInterval updateInterval) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("checkForUpdate", updateInterval.ordinal());
        prefsEditor.commit();
    }

    public void setSpeedUnits(WindSpeed.SpeedUnit speedUnits) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("speedUnits", speedUnits.ordinal());
        prefsEditor.commit();
    }

    public synchronized void setUserCity(String city) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("userCity", city);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.commit();
    }

    public void setInfoRead(boolean infoRead) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("infoRead", infoRead);
        prefsEditor.commit();
    }

    public boolean isProfileComplete() {
        // Every getter used here defaults to the empty string, so a key that was never written
        // counts as incomplete; all five values must be non-empty.
        boolean result = !getUsername().equals("")
                && !getPassword().equals("")
                && !getNickname().equals("")
                && !getUserCity().equals("")
                && !getUserCountry().equals("");
        return result;
    }

    /**
     * Each setter commits on its own and stamps userLastUpdate with the current time. The later
     * setUserLastUpdate call then replaces both stamps with the server's lastUpdate, so it must
     * stay after the setters or the applied profile would look like a newer local change. The
     * method returns true in every case, because file errors are only printed.
     */
    public synchronized boolean applySyncData(AccountProfile syncData) {
        setNickname(syncData.userName);
        setUserCity(syncData.homeCity);
        setUserCommunity(syncData.participatesInCommunity);
        setUserCountry(syncData.country);
        setMood(syncData.userPhrase);
        setUserServerId(syncData.serverId);
        // A deleted flag of 1 marks the user deleted, which also clears registered and zeroes
        // lastSync; any other value leaves the existing flag as it is.
        if (syncData.deleted == 1) {
            markUserDeleted();
        }
        setUserLastUpdate(syncData.lastUpdate);
        if (syncData.image != null) {
            // The decoded bytes go to avatar.png as they are, without re-encoding. Because this
            // happens after the stamps were set, the write does not move avatarLastSync.
            byte[] avatar = Base64.decode(syncData.image, Base64.DEFAULT);
            try {
                FileOutputStream fos = context.openFileOutput("avatar.png", Context.MODE_PRIVATE);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                bos.write(avatar);
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public Bitmap loadAvatar() {
        // When avatar.png is missing or decoding yields null, the bundled avatar drawable is
        // returned instead.
        Bitmap result = ImageUtils.decodeFile(context.getFileStreamPath("avatar.png").getAbsolutePath());
        if (result == null) {
            result = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
        }
        return result;
    }

    public synchronized void setLastSync(long lastSync) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("lastSync", lastSync);
        prefsEditor.commit();
    }

    public synchronized void setUserCountry(String country) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("userCountry", country);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.commit();
    }

    public void setSlowSyncNeeded(boolean slowSyncNeeded) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("slowSyncNeeded", slowSyncNeeded);
        prefsEditor.commit();
    }

    public long getAvatarLastSync() {
        return prefs.getLong("avatarLastSync", 0);
    }

    public void setUserServerId(long serverId) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("userServerId", serverId);
        prefsEditor.putLong("userServerId", serverId);
        prefsEditor.commit();
    }

    public synchronized void setMood(String mood) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("mood", mood);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.commit();
    }

    public synchronized void setRegistered(boolean registered) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("registered", registered);
        prefsEditor.commit();
    }

    public String getUserCity() {
        return prefs.getString("userCity", "");
    }

    public synchronized void setSplashLastUpdate(long lastUpdate) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("splashLastUpdate", lastUpdate);
        prefsEditor.commit();
    }

    public synchronized void setNickname(String nickname) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("nickname", nickname);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.commit();
    }

    public void setFirstSync(boolean firstSync) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("firstSync", firstSync);
        prefsEditor.commit();
    }

    public synchronized String getClientUniqueId() {
        // On the first call, the id is made from the current millisecond clock as a decimal string
        // and committed. The value is then read back from prefs, so every call returns the stored
        // id. synchronized keeps two threads from creating different ids.
        String result = prefs.getString("clientUniqueId", null);
        if (result == null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("clientUniqueId", "" + new GregorianCalendar().getTimeInMillis());
            prefsEditor.commit();
        }
        return prefs.getString("clientUniqueId", null);
    }

    public void setTimeDrift(long timeDrift) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("timeDrift", timeDrift);
        prefsEditor.commit();
    }

    public synchronized void setPassword(String password) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("password", password);
        prefsEditor.commit();
    }

    public void setSyncPending(boolean syncPending) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("syncPending", syncPending);
        prefsEditor.commit();
    }

    public int getUserCommunity() {
        return prefs.getInt("userCommunity", 0);
    }

    /**
     * Writes the same value to both stamps, so getUserLastUpdate then returns exactly lastUpdate.
     * After setUserLastUpdate(500), both keys hold 500 and the max is 500, even if avatarLastSync
     * was higher before.
     */
    public synchronized void setUserLastUpdate(long lastUpdate) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("userLastUpdate", lastUpdate);
        prefsEditor.putLong("avatarLastSync", lastUpdate);
        prefsEditor.commit();
    }

    public synchronized void setUsername(String username) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("username", username);
        prefsEditor.commit();
    }

    public synchronized void setUserSettingsReview(boolean userSettingsReview) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("userSettingsReview", userSettingsReview);
        prefsEditor.commit();
    }

    public String getUserCountry() {
        return prefs.getString("userCountry", "");
    }

    /**
     * Returns the empty string, never null, when FileUtils.readBytes gives null. NO_WRAP keeps the
     * Base64 text on one line.
     */
    public String getAvatarBase64() {
        String result = "";
        byte[] avatar = FileUtils.readBytes(context.getFileStreamPath("avatar.png").getAbsolutePath());
        if (avatar != null) {
            result = Base64.encodeToString(avatar, Base64.NO_WRAP);
        }
        return result;
    }

    public long getLastSync() {
        return prefs.getLong("lastSync", 0);
    }

    public SettingsActivity.MapType getMapType() {
        int pref = prefs.getInt("mapType", 0);
        // The stored ordinal must be a valid index into the enum's current constants; with nothing
        // stored, 0 selects the first one.
        return SettingsActivity.MapType.values()[pref];
    }

    public String getMood() {
        return prefs.getString("mood", "");
    }

    public String getNickname() {
        return prefs.getString("nickname", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public long getUserServerId() {
        return prefs.getLong("userServerId", 0);
    }

    public WindSpeed.SpeedUnit getSpeedUnits() {
        int pref = prefs.getInt("speedUnits", 0);
        return WindSpeed.SpeedUnit.values()[pref];
    }

    public long getSplashLastUpdate() {
        return prefs.getLong("splashLastUpdate", 0);
    }

    public SettingsActivity.UpdateInterval getCheckForUpdate() {
        int pref = prefs.getInt("checkForUpdate", 0);
        return SettingsActivity.UpdateInterval.values()[pref];
    }

    // Latest change of either the profile data or the avatar.
    public long getUserLastUpdate() {
        return Math.max(prefs.getLong("userLastUpdate", 0), getAvatarLastSync());
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public boolean isInfoRead() {
        return prefs.getBoolean("infoRead", false);
    }

    public boolean isSlowSyncNeeded() {
        return prefs.getBoolean("slowSyncNeeded", false);
    }

    public boolean isRegistered() {
        return prefs.getBoolean("registered", false);
    }

    public boolean isFirstSync() {
        return prefs.getBoolean("firstSync", false);
    }

    public boolean isSyncPending() {
        return prefs.getBoolean("syncPending", false);
    }

    public boolean isUserDeleted() {
        return prefs.getBoolean("userDeleted", false);
    }

    /**
     * Clears registered and stamps userLastUpdate, so the next createSyncData reports deleted = 1.
     * It also sets lastSync back to 0, the same value getLastSync returns when nothing is stored.
     */
    public synchronized void markUserDeleted() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("userDeleted", true);
        prefsEditor.putBoolean("registered", false);
        prefsEditor.putLong("userLastUpdate", currentTimestamp());
        prefsEditor.putLong("lastSync", 0);
        prefsEditor.commit();
    }
}
