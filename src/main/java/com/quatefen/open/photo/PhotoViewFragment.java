/*
 * Shows a list of photos in a PhotoSurfaceView, starting at a given position. The list and
 * position are read from saved state or arguments, and onSaveInstanceState writes back the frame
 * currently shown. onResume finishes the host activity on its second call, so coming back to this
 * screen after leaving it closes the viewer.
 */
package com.quatefen.open.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.photo.view.PhotoSurfaceView;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * 画像表示フラグメント.
 */
public class PhotoViewFragment extends BaseFragment {

    /** ログタグ */
    private static final String TAG = "b";

    public static final String ARG_PHOTO_ITEMS = "arg_photo_items";
    public static final String ARG_PHOTO_POSITION = "arg_photo_position";

    private ArrayList<PhotoItem> photos;
    private int position;

    private PhotoSurfaceView photoView;

    /**
     * False until the first onResume. It is not saved, so a recreated fragment starts false again.
     */
    private boolean pendingExit = false;

    public static PhotoViewFragment newInstance(ArrayList<PhotoItem> photos, Integer position) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PHOTO_ITEMS, photos);
        if(position != null){
            args.putInt(ARG_PHOTO_POSITION, position);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_view, container, false);
        Bundle args = getArguments();

        photoView = (PhotoSurfaceView) rootView.findViewById(R.id.image_view);
        // Reset before reading. If both bundles are null, setPhotos gets null and position keeps
        // its field value.
        photos = null;
        if(savedInstanceState != null){
            photos = savedInstanceState.containsKey(ARG_PHOTO_ITEMS) ? savedInstanceState.<PhotoItem>getParcelableArrayList(ARG_PHOTO_ITEMS) : null;
            // A missing position defaults to 0.
            position = savedInstanceState.containsKey(ARG_PHOTO_POSITION) ? savedInstanceState.getInt(ARG_PHOTO_POSITION) : 0;
        }else if(args != null){
            photos = args.containsKey(ARG_PHOTO_ITEMS) ? args.<PhotoItem>getParcelableArrayList(ARG_PHOTO_ITEMS) : null;
            position = args.containsKey(ARG_PHOTO_POSITION) ? args.getInt(ARG_PHOTO_POSITION) : 0;
        }

        photoView.setPhotos(photos, position);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(photos != null){
            outState.putParcelableArrayList(ARG_PHOTO_ITEMS, photos);
            // -1 stands for "no view". With 3 photos, a frame of 5 or -1 falls back to the start
            // position, while a frame of 2 is saved as it is.
            int currentPosition = photoView == null ? -1 : photoView.getCurrentFrame();
            currentPosition = currentPosition < 0 || currentPosition >= photos.size() ? position : currentPosition;
            outState.putInt(ARG_PHOTO_POSITION, currentPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume, during creation, only sets the flag; any later resume of this same
        // instance finishes the activity.
        if(!pendingExit){
            pendingExit = true;
        }else{
            getActivity().finish();
        }
    }
}
