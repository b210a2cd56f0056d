/*
 * Fragment that inflates the splash layout and fills its image view with a fixed drawable; it
 * takes no arguments and keeps no state of its own.
 */
package com.quatefen.open;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pasonatquila.pasonamypage.R;

public class SplashFragment extends Fragment {

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    public SplashFragment() {
        // Required empty public constructor
    }

    private ImageView splashImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        getArguments();
        splashImage = (ImageView) view.findViewById(R.id.splash);
        splashImage.setImageResource(R.drawable.pasona_splash);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; the fragment adds nothing to the saved state.
        super.onSaveInstanceState(outState);
    }
}
