/*
 * Pages through a dragon's gallery images, creating one FragmentGallery per position with that
 * image's URL; a null entry gives a page with no image.
 */
package com.soltedex.dragoncity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.soltedex.dragoncity.model.Image;

import java.util.ArrayList;
import java.util.List;

public class FragmentGalleryAdapter extends FragmentStatePagerAdapter {

    private int mCount = 0;

    protected List<Image> images;

    public FragmentGalleryAdapter(FragmentManager fm, ArrayList<Image> galleryImages) {
        super(fm);

        this.images = galleryImages;

        // The page count is fixed from the list at construction; galleryImages must not be null.
        mCount = images.size();

        notifyDataSetChanged();
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {

        String url = null;

        // Positions stay below mCount, so get(position) holds only while the list keeps the size
        // it had at construction.
        if (images != null && !images.isEmpty()) {
            if (images.get(position) != null) {
                url = images.get(position).getUrl();
            }
        }

        return FragmentGallery.newInstance(url);
    }

    @Override
    public int getCount() {
        return mCount;
    }
}
