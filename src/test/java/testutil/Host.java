/*
 * Plays the device around the app in Robolectric tests. step does the core work: it hands each
 * started service intent to a single WorkerService and idles the main looper briefly. It then
 * opens one activity that the front screen started, records an intent meant for another app, or
 * closes a finishing screen and passes its result back. screens and requestCodes are two stacks
 * kept in step with each other, front first. The action helpers end with step or settle, so the
 * app's posted work and requests move on after every action.
 */
package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerService;
import com.lornerex.service.WorkerServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app: starts the worker service for each intent the app sends,
 * opens the activities it starts and hands their results back, and lets posted work run.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first service intent and reused for later ones, as a running service would
     * be.
     */
    private ServiceController<WorkerService> service;
    /**
     * Counts service starts, so the intents get ids 1, 2, 3 and so on.
     */
    private int startId;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * Pushed and popped together with screens; -1 marks a screen that was not started for a
     * result.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();

    public <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start and resume before it becomes the front
        // screen.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.push(controller);
        requestCodes.push(-1);
        step();
        return controller.get();
    }

    /**
     * Recreates the front screen from its saved state, as a turn of the device does.
     */
    public void recreate() {
        screens.peek().recreate();
        // A step follows, so any start or finish the recreated screen triggers is handled.
        step();
    }

    /**
     * The activity in front.
     */
    public Activity top() {
        // With no screen open, peek returns null and this throws NullPointerException.
        return screens.peek().get();
    }

    /**
     * One round of the device's work: services started, activities opened or closed, posted work
     * run.
     */
    @SuppressWarnings("unchecked")
    private void step() {
        Intent intent;
        // Drains every service intent the app has started since the last round.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WorkerService.class, intent).create();
            }
            // onStartCommand is called directly, each intent with the next start id.
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // Advances the main looper's clock by 10 ms and runs posted work that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (screens.isEmpty()) {
            return;
        }
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        // Only one new screen is handled per step; a further start waits for the next round in
        // runUntil.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Every start is on the plain list too; for one started for a result, it is taken off.
        Intent plain = shadowOf(app).getNextStartedActivity();
        if (started != null || plain != null) {
            Intent next = started != null ? started.intent : plain;
            // A component names an activity of this app, which is built by class name and set up.
            // An intent without one, such as a chooser, goes to outside, and pending takes its
            // for-result record, or null when it was a plain start.
            if (next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    screens.push(Robolectric.buildActivity(cls, next).setup());
                    requestCodes.push(started != null ? started.requestCode : -1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                outside = next;
                pending = started;
            }
        } else if (top.isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            int requestCode = requestCodes.pop();
            ShadowActivity closedShadow = shadowOf(closed.get());
            // The closed screen goes through pause, stop and destroy. The screen below it gets the
            // result only if it started the closed one for a result, and then resumes.
            closed.pause().stop().destroy();
            if (!screens.isEmpty()) {
                if (requestCode >= 0) {
                    shadowOf(top()).receiveResult(closed.getIntent(), closedShadow.getResultCode(), closedShadow.getResultIntent());
                }
                screens.peek().resume();
            }
        }
    }

    /**
     * The last intent the app started for a result that no activity of the app handles, such as
     * the gallery's picker.
     */
    public ShadowActivity.IntentForResult pending;

    /**
     * The last intent the app started for another app, such as a share chooser.
     */
    public Intent outside;

    /**
     * Answers the outside activity the app started for a result.
     */
    public void answer(int resultCode, Intent data) {
        // pending must have been set by a for-result start without a component. The result goes to
        // the front activity with that start's intent, and settle then lets the app handle it.
        shadowOf(top()).receiveResult(pending.intent, resultCode, data);
        pending = null;
        settle();
    }

    /**
     * Does the device's work until done holds, failing after 20 seconds.
     */
    public void runUntil(BooleanSupplier done) {
        // The limit is 20 seconds of real time, and the 10 ms sleep between rounds gives other
        // threads time to move.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            // done is checked after each step, so a condition that is already true returns after
            // one round.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the app did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Does the device's work for a while, letting running requests come back.
     */
    public void settle() {
        settle(300);
    }

    public void settle(long millis) {
        // The condition only becomes true once the time has passed, so this always runs rounds for
        // millis; a wait longer than 20 seconds would hit runUntil's limit and fail.
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Changes are stamped in whole seconds, and only those after the last sync's second are sent:
     * a user's edit comes later than the sync before it.
     */
    public static void nextSecond() {
        // Spins until the whole second changes: called at 12.300 s, it returns at 13.000 s or just
        // after.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.yield();
        }
    }

    /**
     * Enqueues a request as the screens do and waits for its callback.
     */
    public Result request(ServiceRequest request) {
        // The Result serves as both the listener and the record. runUntil stops at whichever
        // callback comes first and fails after 20 seconds if none does.
        Result result = new Result();
        WorkerServiceManager.getInstance(app).enqueue(request, result);
        runUntil(() -> result.kind != null);
        return result;
    }

    /**
     * Writes what the front screen shows to target/screens/name.png and returns its texts.
     */
    public String screenshot(String name) {
        View root = top().getWindow().getDecorView();
        // Idles 100 ms so pending work runs, then measures and lays out the root exactly at the
        // display's size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // At least 1 × 1 pixel, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A path relative to the directory the tests run in.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Skips a view that is not visible together with all its children. Each non-empty text
        // goes on its own line, in depth-first child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The callback a request got: "result", "connection", "data" or "serialization".
     */
    public static class Result implements WorkerServiceManager.ResultListener {
        /**
         * kind stays null until a callback arrives; data is set only for "result", and error only
         * for the three error kinds.
         */
        public String kind;
        public Bundle data;
        public RuntimeException error;

        @Override
        public void onResult(ServiceRequest request, Bundle data) {
            kind = "result";
            this.data = data;
        }

        @Override
        public void onConnectionError(ServiceRequest request, ErrorCodeException exception) {
            kind = "connection";
            error = exception;
        }

        @Override
        public void onDataError(ServiceRequest request, ResponseException exception) {
            kind = "data";
            error = exception;
        }

        @Override
        public void onSerializationError(ServiceRequest request, StatusException exception) {
            kind = "serialization";
            error = exception;
        }
    }

    /**
     * Grants the location permission and gives the GPS provider a fresh fix, 50 m accurate.
     */
    public void locationFix(double latitude, double longitude) {
        // Grants the permission, enables the GPS provider and sends it a location stamped with the
        // current time, so the app does not see it as old.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
    }

    public View view(int id) {
        return top().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void click(int id) {
        // Every click is followed by settle, so about 300 ms of the app's work runs before the
        // test goes on.
        view(id).performClick();
        settle();
    }

    /**
     * Presses the toolbar button labelled with the name of its image.
     */
    public void toolbar(String label) {
        // Each child of toolbar_buttons is a TextView whose text is its label. The first visible
        // one with the label is pressed, and an AssertionError reports a missing label.
        ViewGroup buttons = (ViewGroup) view(com.lornerex.windsurf.R.id.toolbar_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().equals(label) && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + label);
    }

    /**
     * Chooses a sort order in the list screen's sort dialog.
     */
    public void sortBy(int label) {
        toolbar("sort");
        // Uses the latest alert dialog as the sort dialog and clicks every item whose text equals
        // the string resource label.
        org.robolectric.shadows.ShadowAlertDialog dialog = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < dialog.getItems().length; i++) {
            if (dialog.getItems()[i].toString().equals(app.getString(label))) {
                dialog.clickOnItem(i);
            }
        }
        settle();
    }

    /**
     * which is one of the AlertDialog button constants; the button is pressed on the latest dialog
     * shown, and settle follows.
     */
    public void pressDialogButton(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    public void pressYes() {
        pressDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
    }
}
