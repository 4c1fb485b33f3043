/*
 * Shows one dragon's detail screen. It looks up the dragon by the id stored in the fragment
 * arguments, then fills a header with its icon, egg, name, limited-availability badge and up to
 * four element icons. Below the header, a ViewPager hosts tabbed child fragments. The number of
 * tabs added sets the adapter's page count, and the adapter returns tab fragments already held in
 * fields rather than building new ones. Gemstone dragons get three tabs; all others get a fourth
 * coop tab.
 */
package com.soltedex.dvguide;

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
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

public class FragmentDragon extends Fragment {
	/**
	 * Key under which newInstance stores the dragon id and onCreateView reads it back.
	 */
	private static String DRAGON_ID = "dragon_id";
	private FragmentDragonTabBreeding mTabBreeding;
	private FragmentDragonTabDetails mTabDetails;
	private FragmentDragonTabChat mTabChat;
	private FragmentDragonTabCoop mTabCoop;
	private DragonBreedApplication mApp;

	/**
	 * Puts the id into the arguments bundle, which onCreateView expects to find there.
	 */
	public static FragmentDragon newInstance(int dragonId) {
		Bundle bdl = new Bundle(1);
		bdl.putInt(DRAGON_ID, dragonId);

		FragmentDragon fragment = new FragmentDragon();
		fragment.setArguments(bdl);

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title is restored when the user returns to this screen.
		getActivity().setTitle(getString(R.string.dragon));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View inflatedView = inflater.inflate(
				R.layout.fragment_dragon, container, false);
		int dragonId = getArguments().getInt(DRAGON_ID);

		mApp = (DragonBreedApplication) getActivity().getApplication();
		Dragon dragon = mApp.getMyDatabaseManager().getDragon(dragonId);

		final TabLayout tabLayout = (TabLayout) inflatedView.findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText(R.string.details));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.breeding));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.comments));
		// Gemstone dragons get three tabs, others four. The same test below decides whether
		// mTabCoop is created, so both checks must stay in step, because the adapter maps position
		// 3 to mTabCoop.
		if (!dragon.isGemstone()) {
			tabLayout.addTab(tabLayout.newTab().setText(R.string.coop));
		}

		final ViewPager viewPager = (ViewPager) inflatedView.findViewById(R.id.viewpager);
		// The page count comes from the tabs just added, for example 3 for a gemstone dragon and 4
		// otherwise.
		final PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		// Swiping the pager moves the tab indicator; the tab listener set below does the reverse,
		// so the two stay linked both ways.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		/*
		Init DragonHolder
		 */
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

		// These are the instances getItem returns, so each must be set for every position the tab
		// count allows.
		mTabDetails = FragmentDragonTabDetails.newInstance(dragonId);
		mTabBreeding = FragmentDragonTabBreeding.newInstance(dragonId);
		mTabChat = FragmentDragonTabChat.newInstance(dragonId);

		if (!dragon.isGemstone()) {
			mTabCoop = FragmentDragonTabCoop.newInstance(dragonId);
		}

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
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
	 * Fills the header views from the dragon; each image view loads its picture from the parsed
	 * URL string.
	 */
	private void setDragonHolder(Dragon dragon, DragonHolder holder) {
		Uri uri;

        /*
        dragon icon
         */
		uri = Uri.parse(dragon.getIconUrl());
		holder.imgIcon.setImageURI(uri);

		/*
		Egg Image
		*/
		uri = Uri.parse(dragon.getEggUrl());
		holder.imgEgg.setImageURI(uri);

		/*
		dragon title
		*/
		holder.txtTitle.setText(dragon.getName());

		// Only limited dragons show the badge, with expired or available text and a matching
		// drawable at the right end (the arguments are left, top, right, bottom).
		if (dragon.isLimited()) {
			if (dragon.isExpired()) {
				/*
				limited and expired text
                 */
				holder.available.setText(R.string.expired);
				holder.available.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.expired2, 0);
			} else {
				/*
				limited and available text
                 */
				holder.available.setText(R.string.available);
				holder.available
						.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.available2, 0);
			}

			// show limited and available text
			holder.available.setVisibility(View.VISIBLE);
		} else {
			// hide limited and available text
			holder.available.setVisibility(View.GONE);
			// Clears any drawable left from an earlier binding when the badge is hidden.
			holder.available.setCompoundDrawablesWithIntrinsicBounds( 0, 0,0, 0);
		}

		// reset element icons and set again
		holder.elementIcon1.setVisibility(View.GONE);
		holder.elementIcon2.setVisibility(View.GONE);
		holder.elementIcon3.setVisibility(View.GONE);
		holder.elementIcon4.setVisibility(View.GONE);

		// i is the 1-based slot number; a fifth or later element matches no case and is skipped.
		int i = 1;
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
	 * Maps pager positions to the prebuilt tab fragments. Because getItem hands back the same
	 * field each time, a page that is re-requested gets the same instance.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		int mNumOfTabs;

		public PagerAdapter(FragmentManager fm, int NumOfTabs) {
			super(fm);
			this.mNumOfTabs = NumOfTabs;
		}

		@Override
		public Fragment getItem(int position) {
			// Any position outside 0 to 3 returns null.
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
				case 3:
					fragment = mTabCoop;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return mNumOfTabs;
		}
	}

	/**
	 * Keeps the header views found once in onCreateView so setDragonHolder can fill them without
	 * looking them up again.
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
}
