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
        private static final String DESCRIPTOR = "com.quatefen.open.service.IStorageService";

        public StorageServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IStorageService interface, generating a proxy if needed.
         */
        public static IStorageService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStorageService))) {
                return ((IStorageService) iin);
            }
            return new StorageServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_copyFile: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.copyFile(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_moveFile: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.moveFile(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_copyFileWithOptions: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.copyFileWithOptions(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_moveFileWithOptions: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.moveFileWithOptions(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_saveMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.saveMetadata(data.readString(), (0 != data.readInt() ? Metadata.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_openFile: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.openFile(data.readString(), data.readString());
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
                case TRANSACTION_queryRange: {
                    data.enforceInterface(DESCRIPTOR);
                    Result _result = this.queryRange(data.readLong(), data.readLong(), data.readString());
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
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process.
         */
        private static class StorageServiceProxy implements IStorageService {
            private android.os.IBinder remote;

            StorageServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int getCount() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCount, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result copyFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_copyFile, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result moveFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_moveFile, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result copyFileWithOptions(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(targetUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_copyFileWithOptions, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result moveFileWithOptions(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(srcUri);
                    _data.writeString(targetUri);
                    _data.writeString(mimeType);
                    _data.writeString(name);
                    _data.writeString(description);
                    _data.writeString(folderId);
                    remote.transact(TRANSACTION_moveFileWithOptions, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result saveMetadata(String account, Metadata metadata) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    if (metadata != null) {
                        _data.writeInt(1);
                        metadata.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_saveMetadata, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result openFile(String account, String uri) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(uri);
                    remote.transact(TRANSACTION_openFile, _data, _reply, 0);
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
            public Result queryRange(long calendarId, long eventId, String contentId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(calendarId);
                    _data.writeLong(eventId);
                    _data.writeString(contentId);
                    remote.transact(TRANSACTION_queryRange, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Result.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_getCount = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_copyFile = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_moveFile = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_copyFileWithOptions = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_moveFileWithOptions = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_saveMetadata = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_openFile = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_deleteFile = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_queryRange = FIRST_CALL_TRANSACTION + 8;
    }

    /**
     * 処理中の要求の数を返します。
     */
    public int getCount() throws RemoteException;

    /**
     * ファイルをストレージへコピーします。
     */
    public Result copyFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルをストレージへ移動します（元ファイルは削除）。
     */
    public Result moveFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルを指定のURIへコピーします。
     */
    public Result copyFileWithOptions(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルを指定のURIへ移動します。
     */
    public Result moveFileWithOptions(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException;

    /**
     * ファイルのメタデータを保存します。
     */
    public Result saveMetadata(String account, Metadata metadata) throws RemoteException;

    /**
     * ファイルを取得します。
     */
    public Result openFile(String account, String uri) throws RemoteException;

    /**
     * ファイルを削除します。
     */
    public Result deleteFile(String account, String uri) throws RemoteException;

    /**
     * 予定のコンテンツのメタデータを取得します。
     */
    public Result queryRange(long calendarId, long eventId, String contentId) throws RemoteException;
}
