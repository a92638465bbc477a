/*
 * Inflates the first tutorial page's layout without attaching it, since the ViewPager attaches it.
 * Keeps the page's image view in pageImage for other code to use.
 */
package com.fenbevan.getapp.ui.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenbevan.getapp.R;

public class TutorialPage1Fragment extends Fragment {

    /**
     * Null until onCreateView runs, and replaced each time the fragment's view is recreated.
     */
    public ImageView pageImage;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tutorial_page1, container, false);
        final String selected = getResources().getString(R.string.selected);

       pageImage = (ImageView) rootView.findViewById(R.id.image_tutorial_one);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
