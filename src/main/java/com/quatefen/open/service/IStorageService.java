/*
 * Defines the Binder contract between the app and a cloud storage service that uploads,
 * overwrites, deletes and describes storage files. The service side extends the stub, whose
 * onTransact reads each call's arguments from a Parcel, calls the matching abstract method and
 * writes the Result back. Callers obtain the interface through asInterface. In the same process
 * that is the service object itself; otherwise it is a proxy that writes the arguments into a
 * Parcel and blocks in transact. The proxy and the stub must agree on the descriptor, the
 * transaction codes and the exact order in which every value is written and read.
 */
package com.quatefen.open.service;

import android.os.RemoteException;

import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;

/**
 * クラウドストレージサービス（{@link StorageService}）のインターフェース宣言です。
 */
public interface IStorageService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class StorageServiceStub extends android.os.Binder implements IStorageService {
        /**
         * Interface token that the proxy writes first in every call and that enforceInterface
         * checks on the stub side. It is also the key under which attachInterface registers the
         * local object. Changing it on only one side makes every call fail the token check.
         */
        private static final String DESCRIPTOR = "com.quatefen.open.service.IStorageService";

        public StorageServiceStub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on this binder
            // in the same process returns it directly instead of leading to a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IStorageService interface, generating a proxy if needed.
         */
        public static IStorageService asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy around nothing.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The binder belongs to this process, so calls go straight to the service object with
            // no parceling and no thread switch.
            if (((iin != null) && (iin instanceof IStorageService))) {
                return ((IStorageService) iin);
            }
            // Any other binder is wrapped in a new proxy, one per call of asInterface.
            return new StorageServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is its own binder, so the binder it returns is this same object.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            // Dispatches on the transaction code that the proxy passed to transact.
            switch (code) {
                // Answers the interface-name query with the descriptor. It is the only case that
                // reads no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPid: {
                    // Reads the token that the proxy wrote first and throws SecurityException if
                    // it is not DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPid();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_uploadFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // The six strings are read in the order the proxy writes them: account, source
                    // URI, MIME type, name, description, folder id. Swapping any two silently
                    // passes values into the wrong parameters.
                    Result _result = this.uploadFile(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    // A presence flag precedes the result: 1 followed by the parcelled Result, or
                    // 0 alone for null. The 1 passed to writeToParcel is
                    // PARCELABLE_WRITE_RETURN_VALUE.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_uploadThumbnail: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.uploadThumbnail(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads seven strings; the target URI is third, between the source URI and the
                    // MIME type, matching the proxy.
                    Result _result = this.updateFile(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateThumbnail: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.updateThumbnail(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_deleteByMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Metadata is built from the parcel only when the preceding int is
                    // nonzero; a 0 flag means the caller passed null.
                    Result _result = this.deleteByMetadata(data.readString(), (0 != data.readInt() ? Metadata.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_deleteFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings are the account and then the URI of the file.
                    Result _result = this.deleteFile(data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getFileMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.getFileMetadata(data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getContentMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads two longs and then a string. Reading them with other types or in
                    // another order would shift every later value in the parcel.
                    Result _result = this.getContentMetadata(data.readLong(), data.readLong(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not listed here, including the framework's own, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process.
         */
        private static class StorageServiceProxy implements IStorageService {
            /**
             * The binder of the service's process; the proxy holds no other state.
             */
            private android.os.IBinder remote;

            StorageServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not the proxy, so asInterface on it builds a proxy
                // again in this process.
                return remote;
            }

            @Override
            public int getPid() throws RemoteException {
                // Both parcels come from the framework pool and go back to it in finally, even
                // when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must come first, because the stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the thread blocks until the service has
                    // written the reply.
                    remote.transact(TRANSACTION_getPid, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply; otherwise
                    // it consumes the no-exception header so the int below is the presence flag.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels are recycled after the value has been read, since the Result is
                    // read out of the reply before the finally runs.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result uploadFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the stub's reads for the upload code exactly, with
                    // the account first and the folder id last.
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_uploadFile, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag: nonzero means a Result follows, 0 gives null.
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result uploadThumbnail(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same six strings in the same order as an upload; only the transaction code
                    // differs.
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_uploadThumbnail, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result updateFile(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    // The target URI goes third, matching the stub's read order for the update
                    // code.
                    _data.writeString(targetUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_updateFile, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result updateThumbnail(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    // The same seven-string layout as updateFile, sent under the thumbnail update
                    // code.
                    _data.writeString(targetUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_updateThumbnail, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result deleteByMetadata(String account, Metadata metadata) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // Null metadata is sent as a 0 flag with no payload; otherwise a 1 flag is
                    // followed by the parcelled Metadata.
                    if (metadata != null) {
                        _data.writeInt(1);
                        // Flags 0 here, since this is an argument and not a return value.
                        metadata.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_deleteByMetadata, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result deleteFile(String account, String uri) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // Two strings, the account and then the file URI; getFileMetadata uses the
                    // same layout under its own code.
                    _data.writeString(uri);
                    remote.transact(TRANSACTION_deleteFile, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result getFileMetadata(String account, String uri) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(uri);
                    remote.transact(TRANSACTION_getFileMetadata, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result getContentMetadata(long calendarId, long eventId, String contentId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The two ids go as longs, then the content id as a string, matching the
                    // stub's readLong, readLong, readString.
                    _data.writeLong(calendarId);
                    _data.writeLong(eventId);
                    _data.writeString(contentId);
                    remote.transact(TRANSACTION_getContentMetadata, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes count up from FIRST_CALL_TRANSACTION in a fixed order, and the stub and the
         * proxy must use identical values. Changing one makes the other side run a different
         * method or reject the call.
         */
        static final int TRANSACTION_getPid = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_uploadFile = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_uploadThumbnail = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateFile = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updateThumbnail = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_deleteByMetadata = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_deleteFile = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getFileMetadata = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getContentMetadata = FIRST_CALL_TRANSACTION + 8;
    }

    /**
     * サービスのプロセスIDを返します。
     */
    public int getPid() throws RemoteException;

    /**
     * ファイルをストレージへアップロードします。
     */
    public Result uploadFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルを縮小した JPEG をストレージへアップロードします（元ファイルはそのまま）。
     */
    public Result uploadThumbnail(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルで targetUri のストレージファイルを上書きします。
     */
    public Result updateFile(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルを縮小した JPEG で targetUri のストレージファイルを上書きします。
     */
    public Result updateThumbnail(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * メタデータの ID が指すストレージファイルを削除します。
     */
    public Result deleteByMetadata(String account, Metadata metadata) throws RemoteException;

    /**
     * URL のストレージファイルを削除します。
     */
    public Result deleteFile(String account, String uri) throws RemoteException;

    /**
     * URL のストレージファイルのメタデータを取得します。
     */
    public Result getFileMetadata(String account, String uri) throws RemoteException;

    /**
     * 予定のコンテンツ（写真）のメタデータを取得します。取得できないときは保存済みのものを返します。
     */
    public Result getContentMetadata(long calendarId, long eventId, String contentId) throws RemoteException;
}
