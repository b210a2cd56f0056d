/*
 * Defines an image service contract and carries its calls across process boundaries over Binder. A
 * client obtains an IImageService through asInterface. Inside the same process it gets the stub
 * implementation itself; otherwise it gets a proxy that packs each argument into a Parcel, sends
 * it with a transaction code and unpacks the reply. On the service side onTransact dispatches by
 * code, reads the arguments in the order the proxy wrote them, calls the abstract method a stub
 * subclass implements and writes the result back. The transaction codes and the write/read order
 * of each method form the wire format both sides must share.
 */
package com.quatefen.open.service;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.quatefen.open.service.data.image.Result;
import com.quatefen.open.service.data.image.Size;

/**
 * サービスハンドラのインターフェース宣言です。
 */
public interface IImageService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
	public static abstract class ImageServiceStub extends android.os.Binder implements IImageService {
        /**
         * Interface token written at the head of every request and checked on receipt; client and
         * service must use the identical string.
         */
        private static final String DESCRIPTOR = "com.quatefen.open.service.IImageService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public ImageServiceStub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface find it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.quatefen.open.service.IImageService interface,
         * generating a proxy if needed.
         */
        public static IImageService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy.
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IImageService))) {
                return ((IImageService) iin);
            }
            // Otherwise the binder is remote and every call is marshalled through the proxy.
            return new ImageServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws RemoteException {
            // Each case must read exactly the fields the matching proxy method writes, in the same
            // order; a mismatch shifts every later read.
            switch (code) {
				// System query for the interface name; it carries no token, so it is answered
				// before any enforceInterface check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getVersion: {
					// enforceInterface reads the token written by writeInterfaceToken and throws
					// SecurityException if it is not DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getVersion();
					// writeNoException must precede the result because the proxy calls
					// readException before reading any value.
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getImageSize: {
					data.enforceInterface(DESCRIPTOR);
					String _input = data.readString();
					// getImageSize here runs the subclass implementation; it may return null,
					// which is encoded below.
					Size _result = getImageSize(_input);
					reply.writeNoException();
					// Nullable results are sent as a 1/0 presence flag, followed by the object
					// only when it is present; the proxy checks the same flag before creating a
					// Size.
					if (_result != null) {
						reply.writeInt(1);
						// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
						// as a return value.
						_result.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_hasImage: {
					data.enforceInterface(DESCRIPTOR);
					String _input = data.readString();
					boolean _result = this.hasImage(_input);
					reply.writeNoException();
					reply.writeInt((_result ? 1 : 0));
					return true;
				}
				case TRANSACTION_processImage: {
					data.enforceInterface(DESCRIPTOR);
					// Java evaluates arguments left to right, so the path and the three ints are
					// read in the order the proxy writes them: filePath, orientation, maxSize,
					// quality.
					Result _result = this.processImage(data.readString(), data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_saveImage: {
					data.enforceInterface(DESCRIPTOR);
					// Reads two strings then two ints, matching the proxy's destinationPath,
					// sourcePath, orientation, maxSize order.
					boolean _result = this.saveImage(data.readString(), data.readString(), data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_moveImage: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.moveImage(data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt((_result ? 1 : 0));
					return true;
				}
				case TRANSACTION_encodeBitmap: {
					data.enforceInterface(DESCRIPTOR);
					// The bitmap arrives behind a presence flag; a 0 flag yields null and no
					// bitmap bytes are read, so the next two ints and the string stay aligned.
					Result _result = this.encodeBitmap(
							0 != data.readInt()? Bitmap.CREATOR.createFromParcel(data): null,
							data.readInt(), data.readInt(), data.readString());
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_deleteImages: {
					data.enforceInterface(DESCRIPTOR);
					// createStringArray reads the length and elements that writeStringArray
					// produced before the two strings; a null array written by the proxy comes
					// back as null.
					boolean _result = this.deleteImages(data.createStringArray(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
            }
            // Unknown codes go to Binder.onTransact, which handles the remaining system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service is in another process; it holds only
         * the binder, so one instance can serve many calls.
         */
        private static class ImageServiceProxy implements IImageService {
            private android.os.IBinder remote;

            ImageServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder rather than this object, so passing it to asInterface
                // yields a proxy again.
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                // Parcels come from a shared pool and are returned in the finally block even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: transact blocks until the service has
                    // written the reply.
                    remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    // readException rethrows an exception the service wrote in place of
                    // writeNoException, so failures surface here before the int is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Size getImageSize(String filePath) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                	Size _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePath);
                    remote.transact(TRANSACTION_getImageSize, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null; otherwise the Size is rebuilt from
                    // the bytes that follow.
                    if (0 != _reply.readInt()) {
                    	_result = Size.CREATOR.createFromParcel(_reply);
                    } else {
                    	_result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasImage(String path) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    remote.transact(TRANSACTION_hasImage, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as ints, with any non-zero value read as true.
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Result processImage(String filePath,
                    int orientation, int maxSize, int quality) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                	Result _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePath);
                    // The three ints must stay in this order to match the reads in onTransact.
                    _data.writeInt(orientation);
                    _data.writeInt(maxSize);
                    _data.writeInt(quality);

                    remote.transact(TRANSACTION_processImage, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                    	// Result is a Parcelable; its CREATOR must read the fields its
                    	// writeToParcel wrote.
                    	_result = Result.CREATOR.createFromParcel(_reply);
                    } else {
                    	_result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean saveImage(String destinationPath, String sourcePath,
                    int orientation, int maxSize) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(destinationPath);
                    _data.writeString(sourcePath);
                    _data.writeInt(orientation);
                    _data.writeInt(maxSize);
                    remote.transact(TRANSACTION_saveImage, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

			@Override
			public boolean moveImage(String from, String to)
					throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(from);
                    _data.writeString(to);
                    // Sends from then to; onTransact reads them in that order, so swapping either
                    // side would move the file the other way.
                    remote.transact(TRANSACTION_moveImage, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
			}

			@Override
			public Result encodeBitmap(Bitmap bitmap, int scale,
					int orientation, String destPath) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                	Result _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null bitmap is sent as flag 0 alone; otherwise flag 1 precedes the
                    // bitmap's own parcel data.
                    if (bitmap!=null) {
                    	_data.writeInt(1);
                    	// Flags 0 here is a plain write, not a return value.
                    	bitmap.writeToParcel(_data, 0);
                    } else {
                    	_data.writeInt(0);
                    }
                    _data.writeInt(scale);
                    _data.writeInt(orientation);
                    _data.writeString(destPath);
                    remote.transact(TRANSACTION_encodeBitmap, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                    	_result = Result.CREATOR.createFromParcel(_reply);
                    } else {
                    	_result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
			}
            @Override
            public boolean deleteImages(String[] imageNames,
                    String dirPath, String extension) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringArray records the length before the elements, so the receiver
                    // knows how many strings to read before dirPath.
                    _data.writeStringArray(imageNames);
                    _data.writeString(dirPath);
                    _data.writeString(extension);

                    remote.transact(TRANSACTION_deleteImages, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and count up; a proxy and a service built with
         * different numbering would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_getVersion = FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_getImageSize = FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_hasImage = FIRST_CALL_TRANSACTION + 2;
        
        static final int TRANSACTION_processImage = FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_saveImage = FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_moveImage = FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_encodeBitmap = FIRST_CALL_TRANSACTION + 6;

        /**
         * The last code, deleteImages, is FIRST_CALL_TRANSACTION + 7; a new method would take + 8
         * so existing codes keep their meaning.
         */
        static final int TRANSACTION_deleteImages = FIRST_CALL_TRANSACTION + 7;
	}
	
	/**
	 * サービスのバージョンコードを返します。
	 * @return バージョンコード
	 * @throws RemoteException
	 */
	public int getVersion() throws RemoteException;

	/**
	 * 画像のサイズを返します。
	 * @param filePath
	 * @return サイズ
	 * @throws RemoteException
	 */
	public Size getImageSize(String filePath) throws android.os.RemoteException;

	/**
	 * 画像が存在するかを返します。
	 * @param path
	 * @return
	 * @throws RemoteException
	 */
	public boolean hasImage(String path) throws android.os.RemoteException;

	/**
	 * 画像を加工します。
	 * @param filePath
	 * @param orientation
	 * @param maxSize
	 * @param quality
	 * @return 処理結果
	 * @throws android.os.RemoteException
	 */
	public Result processImage(String filePath, int orientation, int maxSize, int quality) throws android.os.RemoteException;

	/**
	 * 指定場所に画像を保存します。
	 * @param destinationPath　出力先パス
	 * @param sourcePath ソースになる画像パス
	 * @param maxSize　最大値
	 * @param quality クオリティ
	 * @return 成功すれば true
	 * @throws RemoteException
	 */
	public boolean saveImage(String destinationPath, String sourcePath, int maxSize, int quality) throws android.os.RemoteException;

	/**
	 * ファイルを移動します。
	 * @param from
	 * @param to
	 * @return true ファイル移動が成功した場合
	 * 
	 * @throws RemoteException
	 */
	public boolean moveImage(String from, String to) throws android.os.RemoteException;

	/**
	 * ビットマップを加工し画像として保存します。
	 * @param bitmap ビットマップ
	 * @param maxSize 最大値
	 * @param quality クオリティ
	 * @param destPath 出力先パス
	 * @return 加工結果を返す
	 * @throws RemoteException
	 */
	public Result encodeBitmap(Bitmap bitmap, int maxSize, int quality, String destPath) throws android.os.RemoteException;


	/**
	 * 画像を削除します。
	 * @param imageNames 画像名
	 * @param dirPath パス
	 * @param fileType
	 * @return 結果
	 * 
	 * @throws RemoteException
	 */
	public boolean deleteImages(String[] imageNames, String dirPath, String fileType) throws android.os.RemoteException;

}
