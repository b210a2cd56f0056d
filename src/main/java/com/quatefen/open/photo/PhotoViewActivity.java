/*
 * Opens the photo viewer for a list of PhotoItem parcelables and an optional start position passed
 * as extras, and adds a PhotoViewFragment to the container on first creation. A missing or empty
 * list finishes the activity at once.
 */
package com.quatefen.open.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.define.PhotoItem;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * 画像表示アクティビティ.
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテンツを表示
        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle args = intent == null ? null : intent.getExtras();
        ArrayList<PhotoItem> photos = args == null ? null : args.containsKey(PhotoViewFragment.ARG_PHOTO_ITEMS) ? args.<PhotoItem>getParcelableArrayList(PhotoViewFragment.ARG_PHOTO_ITEMS) : null;
        // Stays null when absent, so newInstance leaves the key out and the fragment starts at 0.
        Integer position = args == null ? null : args.containsKey(PhotoViewFragment.ARG_PHOTO_POSITION) ? args.getInt(PhotoViewFragment.ARG_PHOTO_POSITION) : null;
        // Finishes and returns before any fragment is added.
        if(photos == null || photos.size() <= 0){
            // 表示画像が無いから終了
            finish();
            return;
        }

        // Only on a fresh start; after recreation the restored fragment is reused.
        if(savedInstanceState == null){
            Fragment container;
            container = PhotoViewFragment.newInstance(photos, position);

            // 開始画面を追加
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, container)
                    .commit();
        }
    }
}
