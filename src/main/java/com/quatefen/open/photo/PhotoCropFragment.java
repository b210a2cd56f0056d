/*
 * Shows a source image in a CropImageView, lets the user pick a region, and writes the cropped
 * bitmap to the result URI through the image service. The URIs, MIME type and optional aspect
 * settings come from saved state or arguments and are written back in onSaveInstanceState. Loading
 * is tried both in onActivityCreated and in onServiceConnected, because the service may not be
 * bound yet. loadImage returns early until the service is there, and a path tag on the view stops
 * a second load. The resize and the save both run in DialogAsyncTask subclasses that reach the
 * service through the ImageServiceProvider chain to the activity. After a successful save, the
 * activity gets RESULT_OK with the MIME type and result URI, and finishes.
 */
package com.quatefen.open.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.edmodo.cropper.CropImageView;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.ImageServiceProvider;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 画像編集フラグメント.
 */
public class PhotoCropFragment extends BaseFragment implements ServiceConnection, View.OnClickListener, ImageServiceProvider, JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {

    /** ログタグ */
    private static final String TAG = "a";

    /** ログタグ */
    static String getLogTag() {
        return TAG;
    }

    /**
     * These keys name the fragment arguments and the saved-state entries. The MIME type and result
     * URI keys are also used for the result intent extras, and PhotoCropActivity reads its launch
     * extras with the same keys.
     */
    public static final String ARG_SOURCE_URI = "arg_source_uri";
    public static final String ARG_RESULT_URI = "arg_result_uri";
    public static final String ARG_MIME_TYPE = "arg_mime_type";
    public static final String ARG_FIXED_ASPECT_RATIO = "arg_fixed_aspect_ratio";
    public static final String ARG_ASPECT_RATIO_X = "arg_aspect_ratio_x";
    public static final String ARG_ASPECT_RATIO_Y = "arg_aspect_ratio_y";

    private String sourceUri;
    private String resultUri;
    private String mimeType;
    private Boolean fixedAspectRatio;
    private Integer aspectRatioX;
    private Integer aspectRatioY;

    private JButton settingButton;
    private JButton cancelButton;
    private CropImageView cropImageView;

    /**
     * The three strings are always put, even when null. The optional values are put only when
     * non-null, so a missing key later means "not given".
     */
    public static PhotoCropFragment newInstance(String sourceUri, String resultUri, String mimeType, Boolean fixedAspectRatio, Integer aspectRatioX, Integer aspectRatioY) {
        PhotoCropFragment fragment = new PhotoCropFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE_URI, sourceUri);
        args.putString(ARG_RESULT_URI, resultUri);
        args.putString(ARG_MIME_TYPE, mimeType);
        if(fixedAspectRatio != null){
            args.putBoolean(ARG_FIXED_ASPECT_RATIO, fixedAspectRatio);
        }
        if(aspectRatioX != null){
            args.putInt(ARG_ASPECT_RATIO_X, aspectRatioX);
        }
        if(aspectRatioY != null){
            args.putInt(ARG_ASPECT_RATIO_Y, aspectRatioY);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_crop, container, false);
        Bundle args = getArguments();

        this.settingButton = (JButton) rootView.findViewById(R.id.setting);
        this.cancelButton = (JButton) rootView.findViewById(R.id.cancel);
        this.cropImageView = (CropImageView) rootView.findViewById(R.id.crop_image);


        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Saved state takes precedence over the arguments. A missing key sets the fixed flag to
        // false and each ratio part to 1, so after either branch all three of those fields are
        // non-null. They stay null only when both bundles are null.
        if(savedInstanceState != null){
            sourceUri = savedInstanceState.containsKey(ARG_SOURCE_URI) ? savedInstanceState.getString(ARG_SOURCE_URI) : null;
            resultUri = savedInstanceState.containsKey(ARG_RESULT_URI) ? savedInstanceState.getString(ARG_RESULT_URI) : null;
            mimeType = savedInstanceState.containsKey(ARG_MIME_TYPE) ? savedInstanceState.getString(ARG_MIME_TYPE) : null;
            fixedAspectRatio = savedInstanceState.containsKey(ARG_FIXED_ASPECT_RATIO) ? savedInstanceState.getBoolean(ARG_FIXED_ASPECT_RATIO) : false;
            aspectRatioX = savedInstanceState.containsKey(ARG_ASPECT_RATIO_X) ? savedInstanceState.getInt(ARG_ASPECT_RATIO_X) : 1;
            aspectRatioY = savedInstanceState.containsKey(ARG_ASPECT_RATIO_Y) ? savedInstanceState.getInt(ARG_ASPECT_RATIO_Y) : 1;
        }else if(args != null){
            sourceUri = args.containsKey(ARG_SOURCE_URI) ? args.getString(ARG_SOURCE_URI) : null;
            resultUri = args.containsKey(ARG_RESULT_URI) ? args.getString(ARG_RESULT_URI) : null;
            mimeType = args.containsKey(ARG_MIME_TYPE) ? args.getString(ARG_MIME_TYPE) : null;
            fixedAspectRatio = args.containsKey(ARG_FIXED_ASPECT_RATIO) ? args.getBoolean(ARG_FIXED_ASPECT_RATIO) : false;
            aspectRatioX = args.containsKey(ARG_ASPECT_RATIO_X) ? args.getInt(ARG_ASPECT_RATIO_X) : 1;
            aspectRatioY = args.containsKey(ARG_ASPECT_RATIO_Y) ? args.getInt(ARG_ASPECT_RATIO_Y) : 1;
        }
        // Because of the defaults above, these null checks only matter when neither bundle
        // existed.
        if(fixedAspectRatio != null){
            cropImageView.setFixedAspectRatio(fixedAspectRatio);
        }
        if(aspectRatioX != null && aspectRatioY != null){
            cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
        }
        cropImageView.setGuidelines(1);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadImage(cropImageView, sourceUri == null ? null : Uri.parse(sourceUri).getPath());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Called by the activity once the binding completes. The path tag checked in loadImage
        // prevents a reload if the earlier attempt already started one.
        loadImage(cropImageView, sourceUri == null ? null : Uri.parse(sourceUri).getPath());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDestroyView() {
        // Drops the view's bitmap and background while the view is being torn down.
        if(cropImageView != null){
            cropImageView.setImageBitmap(null);
            cropImageView.setBackgroundDrawable(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty strings are not saved, so they come back as null after a restore.
        if(!TextUtils.isEmpty(sourceUri)){
            outState.putString(ARG_SOURCE_URI, sourceUri);
        }
        if(!TextUtils.isEmpty(resultUri)){
            outState.putString(ARG_RESULT_URI, resultUri);
        }
        if(!TextUtils.isEmpty(mimeType)){
            outState.putString(ARG_MIME_TYPE, mimeType);
        }
        if(fixedAspectRatio != null){
            outState.putBoolean(ARG_FIXED_ASPECT_RATIO, fixedAspectRatio);
        }
        if(aspectRatioX != null){
            outState.putInt(ARG_ASPECT_RATIO_X, aspectRatioX);
        }
        if(aspectRatioY != null){
            outState.putInt(ARG_ASPECT_RATIO_Y, aspectRatioY);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which does nothing.
        switch(v == null ? -1 : v.getId()){
            case -1:
                break;
            // Finishes without calling setResult, so the caller receives the default canceled
            // result.
            case R.id.cancel:
                // 画面を閉じる
                getActivity().finish();
                break;
            case R.id.setting:
                // 編集した内容を反映してIntentをセットしそのアクティビティを閉じる

                final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
                final String sourceUri = this.sourceUri;
                final String mimeType = this.mimeType;
                final String resultUri = this.resultUri;
                // The cropped bitmap is taken from the view on the UI thread when execute is
                // called, before the background work starts. If the view is null, the array holds
                // a single null.
                new DialogAsyncTask(getActivity(), this) {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // execute received a Bitmap[] as its whole varargs array, so this cast
                        // succeeds.
                        return cropImage((Bitmap[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onCropFinished((Boolean) result);
                    }

                    /** 画像を編集する*/
                    protected Boolean cropImage(Bitmap... params){
                        // クロップした画像を保存
                        if(params == null || params.length <= 0){
                            // Every early false leaves the screen open, because onCropFinished
                            // only acts on true.
                            return false;
                        }
                        // The service is looked up again at run time through fragment and
                        // activity, so a service that disconnected in the meantime makes the
                        // result false.
                        Fragment container = getFragment();
                        if(!(container instanceof ImageServiceProvider)){
                            return false;
                        }
                        IImageService imageService = ((ImageServiceProvider)container).getImageService();
                        if(imageService == null){
                            return false;
                        }

                        Bitmap originBitmap = params[0];

                        File src = new File(Uri.parse(sourceUri).getPath());
                        File dest = new File(Uri.parse(resultUri).getPath());
                        // Creates any missing parent directories of the destination before the
                        // service writes there.
                        if(!dest.getParentFile().exists()){
                            dest.getParentFile().mkdirs();
                        }

                        try{
                            // Saved at quality 90 in the format chosen from the MIME type, passed
                            // as its ordinal. The attributes in QuatefenConstants.EXIF_TAGS
                            // are then copied from the source file to the result file.
                            imageService.encodeBitmap(originBitmap, BitmapSizer.getCompressFormat(mimeType).ordinal(), 90, dest.getAbsolutePath());
                            BitmapSizer.copyImageAttributes(QuatefenConstants.EXIF_TAGS, src.getAbsolutePath(), dest.getAbsolutePath());
                            return true;

                        }catch(RemoteException ex){
                            // A RemoteException is logged only in debug builds, and the method
                            // then returns false.
                            if(AppBuildConfig.debugEnabled){
                                Log.e(PhotoCropFragment.getLogTag(),"Failed to crop image.", ex);
                            }
                        }
                        return false;
                    }

                    /** 編集完了*/
                    protected void onCropFinished(Boolean mkdirsOk) {
                        // Runs the base class's post-execute handling before acting on the result.
                        super.onPostExecute(mkdirsOk);

                        FragmentActivity activity = activityRef.get();
                        // If the activity has already been collected, nothing more is done.
                        if (activity == null) {
                            return;
                        }
                        // The flag holds cropImage's result. It is true only when the encode and
                        // the attribute copy both returned without a RemoteException; on false the
                        // screen simply stays open.
                        if(mkdirsOk){
                            Intent intent = new Intent();
                            intent.putExtra(ARG_MIME_TYPE, mimeType);
                            intent.putExtra(ARG_RESULT_URI, resultUri);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    }
                }.execute(new Bitmap[]{cropImageView == null ? null : cropImageView.getCroppedImage()});
                break;
        }
    }

    @Override
    public IImageService getImageService() {
        // Delegates to the host activity. Returns null when the fragment is detached or the host
        // is not an ImageServiceProvider.
        FragmentActivity activity = getActivity();
        return (activity instanceof ImageServiceProvider) ? ((ImageServiceProvider)activity).getImageService() : null;
    }

    @Override
    public void onCancelled(int requestCode, Bundle extraData, DialogInterface dialog) {
        // 257 is the request code given to the unreadable-image error dialog in onImageResized, so
        // cancelling that dialog closes the screen.
        if(requestCode == 257){
            // エラー表示後のキャンセル時は即座に終了
            getActivity().finish();
        }
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle extraData, DialogInterface dialog, int which) {
    }

    @Override
    public void onDismissed(int requestCode, Bundle extraData, DialogInterface dialog) {
    }

    private void loadImage(CropImageView cropImageView, String path){
        // The checks return in this order: no view or path, no service, a size that can't be read,
        // an image already set. The tag is set only after all of them pass, so a failed attempt
        // can be tried again later.
        if(cropImageView == null || TextUtils.isEmpty(path)){
            return;
        }

        IImageService imageService = getImageService();
        if(imageService == null){
            return;
        }

        final Dimension imageSize = BitmapSizer.getImageSize(path);
        final Dimension displaySize = getDisplaySize(getActivity());
        // Either size being null, including when getDisplaySize catches an exception, stops the
        // load.
        if(imageSize == null || displaySize == null){
            if(AppBuildConfig.debugEnabled){
                Log.d(PhotoCropFragment.TAG, "Failed to image size calculator.");
            }
            return;
        }

        if(ValueUtils.equalsNullable(path, cropImageView.getTag(R.id.vtag_item))){
            // 画像はセット済み
            return;
        }
        // The tag is set before the task starts, so a second call made while the async load is
        // still running is also skipped.
        cropImageView.setTag(R.id.vtag_item, path);

        // Copied into finals for the idle handler, which runs after this method has returned.
        final Boolean fixedAspectRatio = this.fixedAspectRatio;
        final Integer aspectRatioX = this.aspectRatioX;
        final Integer aspectRatioY = this.aspectRatioY;

        final WeakReference<CropImageView> viewRef = new WeakReference<>(cropImageView);
        new DialogAsyncTask(getActivity(), this) {
            @Override
            protected Object doInBackground(Object[] params) {
                return resizeImage((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onImageResized((Bitmap) result);
            }

            /** 表示するためリサイズ*/
            protected Bitmap resizeImage(String... params){
                // 表示サイズに合わせてリサイズ
                if(params == null || params.length < 1){
                    return null;
                }

                Fragment container = getFragment();
                if(!(container instanceof ImageServiceProvider)){
                    return null;
                }
                IImageService imageService = ((ImageServiceProvider)container).getImageService();
                if(imageService == null){
                    return null;
                }

                try {
                    // The longer side of the display is passed as the size bound; a 1080×1920
                    // display, for example, gives 1920.
                    return imageService.processImage(params[0], 0, Math.max(displaySize.width(), displaySize.height()), 0).bitmap;
                } catch(RemoteException ex) {
                    if(AppBuildConfig.debugEnabled){
                        Log.e(PhotoCropFragment.getLogTag(),"Failed to image resizing.", ex);
                    }
                    return null;
                }
            }

            /** 設定*/
            protected void onImageResized(Bitmap displayBitmap){
                super.onPostExecute(displayBitmap);

                try{
                    FragmentActivity activity = getActivity();
                    Fragment container = getFragment();
                    // If the fragment was detached or the activity is gone when the resize
                    // finishes, this returns, and the finally block recycles the bitmap.
                    if (activity == null || container == null) {
                        return;
                    }

                    // 画像をセット
                    if (displayBitmap != null && !displayBitmap.isRecycled()) {
                        final CropImageView cropImageView = viewRef.get();
                        if(cropImageView != null){
                            cropImageView.setImageBitmap(displayBitmap);
                            // Cleared after the view takes the bitmap, so the finally block does
                            // not recycle a bitmap the view is now showing.
                            displayBitmap = null;

                            // レイアウトが完了する（アイドル状態になる）タイミングで再度アスペクト比をセットしレイアウトを更新する
                            if(fixedAspectRatio != null && fixedAspectRatio && aspectRatioX != null && aspectRatioY != null){
                                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                    @Override
                                    public boolean queueIdle() {
                                        CropImageView _cropImageView = viewRef.get();
                                        if(_cropImageView != null){
                                            _cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
                                            _cropImageView.getParent().requestLayout();
                                        }
                                        // Returning false removes the handler, so the ratio is
                                        // applied only once, at the first idle moment.
                                        return false;
                                    }
                                });
                            }
                        }
                    }else{
                        // 表示できない画像なのでダイアログを出す
                        ActivityUtils.showDialog(activity,JAlertDialogFragment.newInstance(container, 257, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessage(PhotoCropFragment.this.getString(R.string.photo_edits__error_can_not_displayed))
                                .setPositiveButton(R.string.ok)));
                    }
                }finally {
                    // Runs on every path. Any bitmap not handed to the view, whether from an early
                    // return or a collected view, is recycled here.
                    if(displayBitmap != null && !displayBitmap.isRecycled()){
                        displayBitmap.recycle();
                    }
                }
            }
        }.execute(new String[]{path});
    }

    /** 表示サイズを取得*/
    private Dimension getDisplaySize(Context context){
        // Any exception, including a null context, is swallowed and null is returned, which makes
        // loadImage give up.
        Dimension displaySize = null;
        try {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displaySize = new Dimension(display.getWidth(), display.getHeight());
        }catch(Exception ex){
        }

        return displaySize;
    }
}
