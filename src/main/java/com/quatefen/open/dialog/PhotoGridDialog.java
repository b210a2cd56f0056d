/*
 * Shows device images from the MediaStore in a grid and reports the tapped photo, a delete request
 * or a new camera shot to a listener. A cursor adapter loads the image list on a background thread
 * and swaps it in on the thread that built it, and reloads requested during a load are merged into
 * one follow-up query. The camera button inserts an empty MediaStore row, passes its Uri to the
 * camera app and, on return, either gets the new file scanned and the grid reloaded or deletes the
 * row. Storage permission is checked when the dialog is created, on resume and before the camera
 * starts, and the cursor is closed when the view is destroyed.
 */
package com.quatefen.open.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.AbstractGridFragment;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 写真選択ダイアログ
 */
public class PhotoGridDialog extends AbstractGridFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "w";

    private GridView gridView = null;
    private JButton cameraButton = null;
    private JButton deleteButton = null;
    private JButton cancelButton = null;
    private int requestCode = -1;
    private Uri cameraImageUri = null;
    private boolean hiddenCamera = false;

    public PhotoGridDialog() {
    }

    /**
     * Returns null instead of a dialog when read or write storage permission is missing, so
     * callers must check the result before showing it.
     */
    public static PhotoGridDialog newInstance(Fragment fragment, int requestCode, String title, boolean hiddenCamera) {
        if(ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        args.putBoolean("arg_hidden_camera", hiddenCamera);

        PhotoGridDialog dialog = new PhotoGridDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    /**
     * Same as the four-argument factory with the camera button shown.
     */
    public static PhotoGridDialog newInstance(Fragment fragment, int requestCode, String title) {
        if(ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        args.putBoolean("arg_hidden_camera", false);

        PhotoGridDialog dialog = new PhotoGridDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    protected GridView getGridView() {
        return gridView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_grid, container, false);

        cameraButton = (JButton)v.findViewById(R.id.camera);
        deleteButton = (JButton)v.findViewById(R.id.delete);
        cancelButton = (JButton)v.findViewById(R.id.cancel);
        gridView = (GridView)v.findViewById(R.id.grid);

        cameraButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The adapter starts loading images as soon as it is built, so this runs before the saved
        // request code and flags are read below.
        gridView.setAdapter(new PhotoCursorAdapter());
        gridView.setOnItemClickListener(this);

        Bundle args = getArguments();
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            hiddenCamera = savedInstanceState.containsKey("arg_hidden_camera") ? savedInstanceState.getBoolean("arg_hidden_camera") : false;
            // The pending camera Uri is restored so a capture result that arrives after recreation
            // can still find or delete its MediaStore row.
            if (savedInstanceState.containsKey("arg_camera_image_uri")) cameraImageUri = savedInstanceState.getParcelable("arg_camera_image_uri");
        } else if (args != null) {
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            hiddenCamera = args.containsKey("arg_hidden_camera") ? args.getBoolean("arg_hidden_camera") : false;
            if (args.containsKey("arg_camera_image_uri")) cameraImageUri = args.getParcelable("arg_camera_image_uri");
        }

        if(hiddenCamera) {
            cameraButton.setVisibility(View.GONE);
        } else{
            cameraButton.setVisibility(View.VISIBLE);
        }

        // The delete button is shown only when a listener can receive it; the click handler throws
        // when neither the target fragment nor the activity implements it.
        if(!(getTargetFragment() instanceof OnPhotoDeleteListener) && !(getActivity() instanceof OnPhotoDeleteListener)){
            deleteButton.setVisibility(View.GONE);
        }else{
            deleteButton.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("request_code", requestCode);
        outState.putBoolean("arg_hidden_camera", hiddenCamera);
        if (cameraImageUri != null) outState.putParcelable("arg_camera_image_uri", cameraImageUri);
    }

    @Override
    public void onResume() {
        super.onResume();

        // ストレージの権限がなければ閉じる
        FragmentActivity activity = getActivity();
        // Permissions can be revoked while the dialog is in the background, so the check is
        // repeated each time it resumes.
        if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            onDismiss(getDialog());
            return;
        }
    }

    @Override
    public void onDestroyView() {
        // カーソルを解放する
        if (gridView != null) {
            // Swapping in null closes the current cursor, and the released flag makes any load
            // still running close its result instead of installing it.
            Adapter adapter = gridView.getAdapter();
            if (adapter instanceof PhotoCursorAdapter) {
                ((PhotoCursorAdapter)adapter).swapCursor(null);
                ((PhotoCursorAdapter)adapter).released = true;
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int viewId = view == null ? -1 : view.getId();
        switch (viewId) {
        case R.id.camera: {
            try {
                FragmentActivity activity = getActivity();
                if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                {
                    // カメラアプリを立ち上げる
                    ContentValues values = new ContentValues();
                    // An empty row is inserted first so the camera has a MediaStore Uri to write
                    // into; the same Uri is kept to scan or delete after the result returns.
                    cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // The request code here must match the case handled in onActivityResult.
                    startActivityForResult(cameraIntent, 0x0101);
                }
            }catch (Exception e) {
                // Failures such as a failed insert, or ActivityNotFoundException when no camera
                // app exists, are logged only in debug builds, and the placeholder row is removed.
                if(AppBuildConfig.DEBUG) Log.d(TAG, "Failed to capture photo.", e);
                // Removes the empty row when the insert succeeded but launching the camera failed,
                // so no blank image entry is left behind.
                if (cameraImageUri != null) {
                    getActivity().getContentResolver().delete(cameraImageUri, null, null);
                    cameraImageUri = null;
                }
            }
            break;
        }
        case R.id.delete: {
            FragmentActivity activity = getActivity();
            Fragment fragment = getTargetFragment();
            if (fragment instanceof OnPhotoDeleteListener) {
                ((OnPhotoDeleteListener)fragment).onPhotoDelete(requestCode);
            } else if (activity instanceof OnPhotoDeleteListener) {
                ((OnPhotoDeleteListener)activity).onPhotoDelete(requestCode);
            } else {
                // Thrown after no listener is found, so the dialog is not dismissed in that case.
                throw new IllegalStateException("OnPhotoDeleteListener is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
            break;
        }
        case R.id.cancel: {
            onDismiss(getDialog());
            break;
        }
        default: {
            break;
        }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Adapter adapter = adapterView.getAdapter();
        // Only a PhotoGridAdapter can map a position to a photo; other adapters are ignored.
        if (!(adapter instanceof PhotoGridAdapter)) return;

        ThumbnailEntry photo = ((PhotoGridAdapter)adapter).getPhoto(position);
        FragmentActivity activity = getActivity();
        Fragment fragment = getTargetFragment();
        if (fragment instanceof OnPhotoSelectListener) {
            ((OnPhotoSelectListener)fragment).onPhotoSelected(requestCode, photo == null ? null : photo.label, photo == null ? null : photo.path);
        } else if (activity instanceof OnPhotoSelectListener) {
            ((OnPhotoSelectListener)activity).onPhotoSelected(requestCode, photo == null ? null : photo.label, photo == null ? null : photo.path);
        } else {
            throw new IllegalStateException("OnPhotoSelectListener is not implemented in fragment or activity.");
        }
        onDismiss(getDialog());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled here; every request code is still passed to the
        // superclass.
        switch (requestCode) {
            case 0x0101: {
                if (resultCode == Activity.RESULT_OK) {
                    // カメラから戻った場合
                    if (cameraImageUri != null) {
                        // Resolves the file path and MIME type behind the content Uri; the type is
                        // derived from the file only when a path came back without one.
                        final Pair<String, String> pair = BitmapSizer.getPathAndMimeType(getActivity(), cameraImageUri);
                        final String path = pair == null ? null : pair.first;
                        String mimeType = pair == null ? null : pair.second;
                        if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(mimeType)) {
                            mimeType = FileUtil.getMimeType(new File(path));
                        }

                        // MediaStoreへの登録
                        Uri mediaUri = cameraImageUri;
                        // Asks for a media scan of the inserted content Uri so the new image is
                        // registered.
                        getActivity().sendBroadcast(
                                new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", mediaUri));
                        if(!TextUtils.isEmpty(path)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                // A weak reference keeps the scan callback from holding the
                                // adapter after the dialog is gone; the callback reloads the grid
                                // once the scanner has indexed the file.
                                final WeakReference<Adapter> adapterRef = new WeakReference<Adapter>(gridView.getAdapter());
                                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{path}, new String[]{mimeType},
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String localPath, Uri mediaUri) {
                                                Adapter adapter = adapterRef.get();
                                                if (adapter instanceof PhotoCursorAdapter) {
                                                    ((PhotoCursorAdapter)adapter).reload();
                                                }
                                            }
                                        });
                            } else {
                                // On platform versions below FROYO a scan broadcast for the file
                                // path is sent instead of using a scan callback.
                                getActivity().sendBroadcast(
                                        new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                                Uri.parse(path)));
                            }
                        }

                        // 写真一覧の更新
                        ListAdapter adapter = gridView.getAdapter();
                        if (adapter instanceof PhotoCursorAdapter) {
                            ((PhotoCursorAdapter)adapter).reload();
                        }
                    }
                } else {
                    // なにもせず戻った場合などは、指定された画像保存場所にファイルを保存しない
                    if (cameraImageUri != null) {
                        // Cancelling or backing out of the camera leaves the inserted row empty,
                        // so it is deleted instead of being kept as a blank image.
                        getActivity().getContentResolver().delete(cameraImageUri, null, null);
                    }
                }
                // Cleared in every outcome so a later result cannot scan or delete the same row
                // twice.
                cameraImageUri = null;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class PhotoCursorAdapter extends PhotoGridAdapter {
        private Cursor cursor = null;
        /**
         * Created in the constructor, so background loads post their results back to the thread
         * that built the adapter.
         */
        private Handler handler = null;
        /**
         * Set when reload is called during a load, so one more query runs when the current one
         * finishes.
         */
        private boolean reloadPending = false;
        /**
         * True from the moment a query thread starts until a result is installed with no reload
         * pending.
         */
        private boolean loading = false;
        /**
         * Set in onDestroyView; a load finishing afterwards closes its cursor instead of swapping
         * it in.
         */
        private boolean released = false;

        public PhotoCursorAdapter() {
            handler = new Handler();
            reload();
        }

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * Builds an entry from the image's file column (index 1) and MIME column (index 2); rows
         * with an empty path, or content Uris that cannot be resolved, yield null.
         */
        @Override
        public Object getItem(int i) {
            Cursor cursor = this.cursor;
            if (cursor != null && cursor.moveToPosition(i)) {
                String photoUrl = cursor.getString(1);
                String mineType = cursor.getString(2);
                if (!TextUtils.isEmpty(photoUrl)) {
                    if (photoUrl.startsWith("http://") || photoUrl.startsWith("https://")) {
                        return new ThumbnailEntry(mineType, photoUrl);
                    } else if (photoUrl.startsWith("content://")) {
                        Pair<String, String> pair = BitmapSizer.getPathAndMimeType(getActivity(), Uri.parse(photoUrl));
                        if (pair != null) {
                            return new ThumbnailEntry(pair.second, pair.first);
                        }
                    } else if (photoUrl.startsWith("file://")) {
                        return new ThumbnailEntry(mineType, photoUrl);
                    } else {
                        return new ThumbnailEntry(mineType, "file://" + photoUrl);
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, since the grid is rebuilt from the cursor order on every
            // reload.
            return i;
        }

        @Override
        public String getPhotoUrl(int i) {
            Object item = getItem(i);
            if (item instanceof ThumbnailEntry) {
                return ((ThumbnailEntry)item).path;
            } else if (item instanceof String) {
                return (String)item;
            }
            return null;
        }

        @Override
        public ThumbnailEntry getPhoto(int i) {
            // Casts the item to ThumbnailEntry, so it returns null for rows where getItem returned
            // null.
            return (ThumbnailEntry)getItem(i);
        }

        private Cursor queryImages(Context context) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ContentResolver cr = context.getContentResolver();
                // Sorted newest first by the later of date_modified and date_added; for a row
                // added at 100 and modified at 50, 100 is used.
                Cursor cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.MIME_TYPE,
                                "CASE WHEN date_modified < date_added THEN date_added ELSE date_modified END"
                        },
                        null,
                        null,
                        "CASE WHEN date_modified < date_added THEN date_added ELSE date_modified END DESC"
                );
                return cursor;
            } else {
                // Without permission an empty cursor with four columns is returned, so the grid
                // shows zero items instead of failing.
                return new MatrixCursor(new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE,
                        "END"
                });
            }
        }

        /**
         * The old cursor is closed only after the new one is installed, so the adapter never holds
         * a closed cursor; passing null leaves it empty.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor old = this.cursor;
            this.cursor = newCursor;
            if (old != null) {
                old.close();
            }
        }

        private boolean isReloadPending() {
            return reloadPending;
        }

        public void reload() {
            loadCursor(false);
        }

        /**
         * Queries on a new thread and installs the result on the handler's thread; weak references
         * let the fragment, adapter and handler be collected while a query runs, in which case the
         * load is dropped.
         */
        private void loadCursor(boolean forcePendingLoad) {
            final WeakReference<Handler> handlerRef = new WeakReference<Handler>(handler);
            final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
            final WeakReference<PhotoCursorAdapter> adapterRef = new WeakReference<PhotoCursorAdapter>(this);
            // A reload that arrives while a query is running only sets the pending flag; for
            // example three reload calls during one load still cause just one more query, started
            // with forcePendingLoad set.
            if (forcePendingLoad || !loading) {
                Thread thread = new Thread(new Runnable() {
                    private Cursor loadedCursor = null;
                    @Override
                    public void run() {
                        Context context = contextRef.get();
                        PhotoCursorAdapter adapter = adapterRef.get();
                        Handler handler = handlerRef.get();
                        if (context == null || adapter == null || handler == null) return;
                        loadedCursor = adapter.queryImages(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PhotoCursorAdapter adapter = adapterRef.get();
                                // If the adapter is gone or released, nothing owns the freshly
                                // loaded cursor, so it is closed here.
                                if (adapter == null || adapter.released) {
                                    if (loadedCursor != null) loadedCursor.close();
                                    return;
                                }
                                // Swapping closes the previous cursor, and notifyDataSetChanged
                                // makes the grid re-read counts and items from the new one.
                                adapter.swapCursor(loadedCursor);
                                adapter.notifyDataSetChanged();
                                if (adapter.isReloadPending()) {
                                    // The forced call starts the next query at once, so loading
                                    // stays true until a result comes back with nothing pending.
                                    adapter.loadCursor(true);
                                } else {
                                    adapter.loading = false;
                                }
                            }
                        });
                    }
                });
                com.quatefen.sdk_common.AppUtils.attachCrashHandler(getActivity(), thread);
                thread.start();
                // These flags are changed only on the calling thread, which for reload is the
                // adapter's handler thread, so no locking is used.
                loading = true;
                reloadPending = false;
            } else {
                reloadPending = true;
            }
        }
    }

    public interface OnPhotoSelectListener {
        public void onPhotoSelected(int requestCode, String label, String path);
    }

    public interface OnPhotoDeleteListener {
        public void onPhotoDelete(int requestCode);
    }
}
