/*
 * Feeds a FragmentStatePagerAdapter with one FragmentGallery per image, passing each image's URL,
 * or null for a null entry so that page stays empty. The page count is taken from the list size at
 * construction. It can later be changed by setCount, which accepts only 1 to 10.
 */
package com.soltedex.dvguide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.soltedex.dvguide.model.Image;

import java.util.ArrayList;
import java.util.List;

public class FragmentGalleryAdapter extends FragmentStatePagerAdapter {

    protected static final String[] CONTENT = new String[]{"Adult", "Young", "Baby"};

    private int mCount = 0;

    protected List<Image> images;

    public FragmentGalleryAdapter(FragmentManager fm, ArrayList<Image> galleryImages) {
        super(fm);

        this.images = galleryImages;

        mCount = images.size();

        notifyDataSetChanged();
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {

        String url = null;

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

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles cycle through the three names: position 4 gives 4 % 3 = 1, Young.
        return FragmentGalleryAdapter.CONTENT[position % CONTENT.length];
    }

    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
