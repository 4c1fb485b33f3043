package com.soltedex.dvguide;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows the picture of the url argument in the fragment_picture layout, in the proportions of its
 * width and height arguments. They are passed through arguments so they survive recreation.
 */
public class FragmentPicture extends Fragment {

    private static String URL = "url";
    private static String WIDTH = "width";
    private static String HEIGHT = "height";

    public static FragmentPicture newInstance(String url, int width, int height) {
        // The bundle is sized for the three values stored below.
        Bundle args = new Bundle(3);
        args.putString(URL, url);
        args.putInt(WIDTH, width);
        args.putInt(HEIGHT, height);

        FragmentPicture fragment = new FragmentPicture();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_picture, container, false);
        SimpleDraweeView picture = (SimpleDraweeView) inflatedView.findViewById(R.id.picture);
        picture.setAspectRatio(getArguments().getInt(WIDTH) / (float) Math.max(1, getArguments().getInt(HEIGHT)));
        picture.setImageURI(Uri.parse(getArguments().getString(URL)));

        return inflatedView;
    }
}
