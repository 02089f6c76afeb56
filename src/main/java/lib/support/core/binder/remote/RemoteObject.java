package lib.support.core.binder.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A Binder object handed across processes, as the map descriptor delegate returns it.
 */
public interface RemoteObject extends IInterface {

    abstract class Stub extends Binder implements RemoteObject {

        private static final String DESCRIPTOR = "lib.support.core.binder.remote.RemoteObject";

        /**
         * The object behind a binder: the local one when it lives in this process, else a proxy.
         */
        public static RemoteObject asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteObject) {
                return (RemoteObject) local;
            }
            return new RemoteObject() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
