/*
 * Defines a Binder interface with two calls that turn an Android resource id or a Bitmap into a
 * descriptor, which comes back as an IObjectWrapper. The nested Stub's asInterface either returns
 * an implementation living in the same process or wraps the binder in a Proxy. The Proxy marshals
 * each call into a Parcel headed by the interface token, sends it under a fixed transaction code,
 * rethrows any exception the remote side reported and reads the result as a strong binder.
 */
package com.google.android.gms.maps.model.internal;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface for the map bitmap-descriptor factory; each call hands back the remote
 * descriptor as an IObjectWrapper.
 */
public interface IBitmapDescriptorFactoryDelegate extends IInterface {
    public static abstract class Stub extends Binder implements IBitmapDescriptorFactoryDelegate {
        /**
         * A null binder gives null. A local object that implements this interface is returned
         * directly, so calls in the same process skip marshalling. Any other binder is wrapped in
         * a Proxy.
         */
        public static IBitmapDescriptorFactoryDelegate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
            if (iin == null || !(iin instanceof IBitmapDescriptorFactoryDelegate)) {
                return new Proxy(obj);
            }
            return (IBitmapDescriptorFactoryDelegate) iin;
        }

        private static class Proxy implements IBitmapDescriptorFactoryDelegate {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IObjectWrapper fromResource(int resourceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
                    _data.writeInt(resourceId);
                    // Transaction code 1 selects fromResource on the receiving side, and flags 0
                    // make the call block until the reply is filled.
                    this.remote.transact(1, _data, _reply, 0);
                    // readException throws any exception the remote side wrote, before the binder
                    // result is read.
                    _reply.readException();
                    return IObjectWrapper.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
                    // A leading int of 1 or 0 tells the receiver whether Bitmap data follows, so a
                    // null bitmap is sent as a single 0.
                    if (bitmap != null) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // fromBitmap uses transaction code 6.
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return IObjectWrapper.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException;

    IObjectWrapper fromResource(int i) throws RemoteException;
}
