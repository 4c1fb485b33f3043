/*
 * Builds one pager screen whose tabs depend on the type argument: for CHAT, one chat tab per entry
 * of CHAT_IDS, and for MY_DRAGONS, an owned tab then a not owned tab. The type indexes both
 * TITLES, which sets the tab count and labels, and SCREEN_TITLES, which sets the activity title on
 * each resume. The tabs live in the child fragment manager, and each page selection makes the
 * shown dragon tab reload from the database.
 */
package com.soltedex.dragoncity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen of tabs: the chat threads, or the owned and not owned dragons. A dragon tab is
 * refreshed when it is shown, since a checkbox in the other tab moves dragons.
 */
public class FragmentTabs extends Fragment {

    /**
     * These values are row indexes into TITLES and SCREEN_TITLES, so they must stay 0 and 1 in
     * that order.
     */
    public static final int CHAT = 0;
    public static final int MY_DRAGONS = 1;

    private static final String TYPE = "type";
    /**
     * Must hold one id per chat title, since getItem indexes it by tab position.
     */
    private static final int[] CHAT_IDS = {Constants.CHAT_1_ID, Constants.CHAT_2_ID, Constants.CHAT_3_ID};
    private static final int[][] TITLES = {
            {R.string.chat_1, R.string.chat_2, R.string.chat_3},
            {R.string.owned, R.string.not_owned}};
    private static final int[] SCREEN_TITLES = {R.string.menu_chat, R.string.menu_my_dragons};

    public static FragmentTabs newInstance(int type) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(TYPE, type);
        FragmentTabs fragment = new FragmentTabs();
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        final int type = getArguments().getInt(TYPE);
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (type == CHAT) {
                    return FragmentChatTab.newInstance(CHAT_IDS[position]);
                }
                // Position 0 gives the owned tab and 1 the not owned tab, matching the order of
                // TITLES[MY_DRAGONS].
                return FragmentMyDragonsTab.newInstance(position == 0);
            }

            @Override
            public int getCount() {
                return TITLES[type].length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[type][position]);
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Returns the page fragment already created at that position rather than a new
                // one, so refresh acts on the tab being shown; refresh itself returns early if
                // that tab has no view yet.
                Object tab = adapter.instantiateItem(viewPager, position);
                if (tab instanceof FragmentMyDragonsTab) {
                    ((FragmentMyDragonsTab) tab).refresh();
                }
            }
        });
        ((TabLayout) view.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here rather than in onCreateView so the title comes back when this screen returns
        // from the back stack.
        getActivity().setTitle(getString(SCREEN_TITLES[getArguments().getInt(TYPE)]));
    }
}
