/*
 * Hosts the photo crop screen. It binds to an image service found by intent resolution, checks the
 * launch extras, and adds a PhotoCropFragment to the container on first creation. The bound
 * interface is kept in a field and exposed through getImageService, so the fragment reaches the
 * service through its host activity. When the connection arrives, the callback is passed on to the
 * container fragment if that fragment implements ServiceConnection, so it can retry work that
 * needed the service. The binding is released in onDestroy only if bindService was called.
 */
package com.quatefen.open.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.ImageServiceProvider;
import com.quatefen.sdk_common.AppUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * 画像編集アクティビティ.
 */
public class PhotoCropActivity extends BaseActivity implements ImageServiceProvider {
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every caller of
     * getImageService must handle null.
     */
    private IImageService imageService = null;
    /**
     * Records that bindService was issued, so onDestroy only unbinds a connection this activity
     * actually made.
     */
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assigned before the fragment is notified, so the fragment's getImageService, which
            // reads this field through the activity, already returns the service inside its own
            // callback.
            imageService = IImageService.ImageServiceStub.asInterface(service);
            // findFragmentById can return null; the instanceof check then fails and nothing is
            // passed on.
            Fragment fragment = getContainerFragment();
            if (fragment instanceof ServiceConnection) {
                ((ServiceConnection)fragment).onServiceConnected(name, service);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the field is cleared; the fragment is not told about the disconnect from here.
            imageService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 非同期処理を行うサービスを開始
        Intent serviceIntent = buildServiceIntent();
        // If no service resolves, the screen still opens without a binding, and the fragment's
        // image loading stays idle because getImageService returns null.
        if(serviceIntent != null){
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }

        // コンテンツを表示
        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle args = intent == null ? null : intent.getExtras();
        // Each value is null when its key is absent. For the Boolean and Integer extras this keeps
        // null instead of a false or 0 default, so newInstance can leave those keys out.
        String sourceUri = args == null ? null : args.containsKey(PhotoCropFragment.ARG_SOURCE_URI) ? args.getString(PhotoCropFragment.ARG_SOURCE_URI) : null;
        String resultUri = args == null ? null : args.containsKey(PhotoCropFragment.ARG_RESULT_URI) ? args.getString(PhotoCropFragment.ARG_RESULT_URI) : null;
        String mimeType = args == null ? null : args.containsKey(PhotoCropFragment.ARG_MIME_TYPE) ? args.getString(PhotoCropFragment.ARG_MIME_TYPE) : null;
        Boolean fixedAspectRatio = args == null ? null : args.containsKey(PhotoCropFragment.ARG_FIXED_ASPECT_RATIO) ? args.getBoolean(PhotoCropFragment.ARG_FIXED_ASPECT_RATIO) : null;
        Integer aspectRatioX = args == null ? null : args.containsKey(PhotoCropFragment.ARG_ASPECT_RATIO_X) ? args.getInt(PhotoCropFragment.ARG_ASPECT_RATIO_X) : null;
        Integer aspectRatioY = args == null ? null : args.containsKey(PhotoCropFragment.ARG_ASPECT_RATIO_Y) ? args.getInt(PhotoCropFragment.ARG_ASPECT_RATIO_Y) : null;
        // The three string extras are required; a missing or empty one throws
        // IllegalArgumentException from onCreate.
        if(TextUtils.isEmpty(sourceUri)){
            throw new IllegalArgumentException("Missing is " + PhotoCropFragment.ARG_SOURCE_URI);
        }
        if(TextUtils.isEmpty(resultUri)){
            throw new IllegalArgumentException("Missing is " + PhotoCropFragment.ARG_RESULT_URI);
        }
        if(TextUtils.isEmpty(mimeType)){
            throw new IllegalArgumentException("Missing is " + PhotoCropFragment.ARG_MIME_TYPE);
        }

        // Runs only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second one.
        if(savedInstanceState == null){
            Fragment container;
            container = PhotoCropFragment.newInstance(sourceUri, resultUri, mimeType, fixedAspectRatio, aspectRatioX, aspectRatioY);

            // 開始画面を追加
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, container)
                    .commit();
        }
    }

    /** 非同期サービスのインテントを生成 */
    private Intent buildServiceIntent(){
        // The action is the interface's fully qualified class name. queryIntentServices lists the
        // matching services, and AppUtils.selectResolveInfo picks one of them or gives null.
        Intent serviceIntent =  new Intent(IImageService.class.getName());
        ResolveInfo serviceInfo = AppUtils.selectResolveInfo(this, getPackageManager().queryIntentServices(serviceIntent, 0));
        if(serviceInfo == null){
            return null;
        }
        String serviceName = serviceInfo.serviceInfo.name;
        // Pairs this package with the resolved class name, which makes the bind intent explicit.
        ComponentName component = new ComponentName(this,serviceName);
        serviceIntent.setComponent(component);

        return serviceIntent;
    }

    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Returns the fragment currently in R.id.container, or null if there is none.
     */
    protected Fragment getContainerFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public IImageService getImageService() {
        return this.imageService;
    }
}
