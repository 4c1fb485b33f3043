/*
 * Shows one dragon, loaded from the local database by the id in the arguments. A header holds its
 * icon, egg, name, availability and up to four element icons, and below it three tabs (details,
 * breeding, comments) sit in a ViewPager. The tab fragments are created in each onCreateView and
 * kept in fields, and PagerAdapter hands back those same instances by position. TabLayout and
 * ViewPager are linked both ways: swipes update the selected tab through
 * TabLayoutOnPageChangeListener, and tab taps move the pager.
 */
package com.soltedex.dragoncity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;

public class FragmentDragon extends Fragment {

    private DragonCityApplication mApp;

    /**
     * Argument key shared by newInstance and onCreateView.
     */
    private static String DRAGON_ID = "dragon_id";

    private FragmentDragonTabDetails mTabDetails;
    private FragmentDragonTabBreeding mTabBreeding;
    private FragmentDragonTabChat mTabChat;

    public static FragmentDragon newInstance(int dragonId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(DRAGON_ID, dragonId);
        FragmentDragon f = new FragmentDragon();
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(getString(R.string.dragon));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_dragon, container, false);
        int dragonId = getArguments().getInt(DRAGON_ID);
        mApp = (DragonCityApplication) getActivity().getApplication();
        Dragon dragon = mApp.getMyDatabaseManager().getDragon(dragonId);

        final TabLayout tabLayout = (TabLayout) inflatedView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.details));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.breeding));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.comments));
        final ViewPager viewPager = (ViewPager) inflatedView.findViewById(R.id.viewpager);
        // The tab count comes from the three tabs added above, so the adapter serves positions 0
        // to 2.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of 2 with three pages keeps every tab's fragment alive from any position, so
        // switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);

        DragonHolder holder = new DragonHolder();
        holder.imgIcon = (SimpleDraweeView) inflatedView.findViewById(R.id.dragon_icon);
        holder.imgEgg = (SimpleDraweeView) inflatedView.findViewById(R.id.egg_icon);
        holder.txtTitle = (TextView) inflatedView.findViewById(R.id.dragon_title);
        holder.available = (TextView) inflatedView.findViewById(R.id.available);
        holder.elementIcon1 = (SimpleDraweeView) inflatedView.findViewById(R.id.element_icon_1);
        holder.elementIcon2 = (SimpleDraweeView) inflatedView.findViewById(R.id.element_icon_2);
        holder.elementIcon3 = (SimpleDraweeView) inflatedView.findViewById(R.id.element_icon_3);
        holder.elementIcon4 = (SimpleDraweeView) inflatedView.findViewById(R.id.element_icon_4);
        setDragonHolder(dragon, holder);

        // getItem reads these fields when the pager asks for a page, so they must be set before
        // the pager first requests one.
        mTabDetails = FragmentDragonTabDetails.newInstance(dragonId);
        mTabBreeding = FragmentDragonTabBreeding.newInstance(dragonId);
        mTabChat = FragmentDragonTabChat.newInstance(dragonId);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tap to page direction; the page-change listener above covers the page to tab
                // direction.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return inflatedView;
    }

    /**
     * Holds the header views found once in onCreateView, so setDragonHolder works on fields
     * instead of lookups.
     */
    private static class DragonHolder {
        SimpleDraweeView imgIcon;
        SimpleDraweeView imgEgg;
        TextView txtTitle;
        TextView available;
        SimpleDraweeView elementIcon1;
        SimpleDraweeView elementIcon2;
        SimpleDraweeView elementIcon3;
        SimpleDraweeView elementIcon4;
    }

    /**
     * Fills the header from the Dragon; the icon and egg images are loaded by SimpleDraweeView
     * from the parsed URIs.
     */
    private void setDragonHolder(Dragon dragon, DragonHolder holder) {
        Uri uri = Uri.parse(dragon.getIconUrl());
        holder.imgIcon.setImageURI(uri);
        uri = Uri.parse(dragon.getEggUrl());
        holder.imgEgg.setImageURI(uri);
        holder.txtTitle.setText(dragon.getName());

        // Availability shows only for limited dragons, with the text and right-hand drawable
        // chosen by expiry; other dragons hide the view and clear its drawable.
        if (dragon.isLimited()) {
            if (dragon.isExpired()) {
                holder.available.setText(R.string.expired);
                holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expired2,
                        0);
            } else {
                holder.available.setText(R.string.available);
                holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.available2, 0);
            }
            holder.available.setVisibility(View.VISIBLE);
        } else {
            holder.available.setVisibility(View.GONE);
            holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // All four element slots start hidden, so only slots that receive an element become
        // visible.
        holder.elementIcon1.setVisibility(View.GONE);
        holder.elementIcon2.setVisibility(View.GONE);
        holder.elementIcon3.setVisibility(View.GONE);
        holder.elementIcon4.setVisibility(View.GONE);

        int i = 1;
        // The counter maps the nth element to the nth slot: a dragon with two elements shows slots
        // 1 and 2, and a fifth or later element matches no case and is skipped.
        for (Element element : dragon.getElements()) {
            switch (i) {
                case 1:
                    uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon1.setImageURI(uri);
                    holder.elementIcon1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon2.setImageURI(uri);
                    holder.elementIcon2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon3.setImageURI(uri);
                    holder.elementIcon3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon4.setImageURI(uri);
                    holder.elementIcon4.setVisibility(View.VISIBLE);
                    break;
            }
            i++;
        }
    }

    /**
     * Serves the tab fragments held by FragmentDragon instead of creating new ones.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 return null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = mTabDetails;
                    break;
                case 1:
                    fragment = mTabBreeding;
                    break;
                case 2:
                    fragment = mTabChat;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

}
