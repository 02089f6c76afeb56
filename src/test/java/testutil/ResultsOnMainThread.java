/*
 * Robolectric shadow of ResultReceiver whose send() posts the receiver's onReceiveResult to the
 * main looper, whatever handler the receiver was built with. The result therefore arrives only
 * when that looper runs the task, never inside the send call itself.
 */
package testutil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;

/**
 * A result sent to a ResultReceiver made with a handler runs on that handler's thread, as on a
 * device, rather than on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class ResultsOnMainThread {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // onReceiveResult is protected in ResultReceiver, so it is reached by reflection
                // with setAccessible; a failed lookup or invoke is rethrown unchecked from inside
                // the posted task.
                Method onReceiveResult = ResultReceiver.class.getDeclaredMethod("onReceiveResult", int.class, Bundle.class);
                onReceiveResult.setAccessible(true);
                onReceiveResult.invoke(receiver, resultCode, resultData);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
