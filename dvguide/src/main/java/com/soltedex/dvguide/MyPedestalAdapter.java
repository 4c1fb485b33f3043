/*
 * Lists Dragon objects by their egg image, with name, an availability badge for limited dragons
 * and up to four element icons, and a checkbox set to one fixed owned flag. Clicking the checkbox
 * saves the opposite flag through the database manager's ownedPedestal and removes the dragon from
 * the adapter, so it drops out of this list. Tapping a row shows FragmentDragon for that dragon's
 * id in content_frame and adds it to the back stack. Each row's child views are looked up once and
 * kept in a DragonHolder stored as the row's tag.
 */
package com.soltedex.dvguide;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

import java.util.List;

public class MyPedestalAdapter extends ArrayAdapter<Dragon> {

	private Context context;
	private int layoutResourceId;
	/**
	 * Shared by every row: the checkbox shows this value and a click persists its negation.
	 */
	private boolean mOwned;
	/**
	 * The same list reference ArrayAdapter holds, so adapter removals shrink it too and positions
	 * from getView stay valid.
	 */
	private List<Dragon> data = null;
	private DragonBreedApplication mApp;

	/**
	 * The context is later cast to Activity and FragmentActivity, so it must be both.
	 */
	public MyPedestalAdapter(Context context, int layoutResourceId, List<Dragon> data, boolean owned,
			DragonBreedApplication app) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		mOwned = owned;
		mApp = app;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DragonHolder holder = null;

		// Only a new row is inflated and has its views looked up; a recycled row gets its holder
		// back from its tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DragonHolder();
			holder.layout = (RelativeLayout) row.findViewById(R.id.dragon_layout);
			holder.imgEgg = (SimpleDraweeView) row.findViewById(R.id.egg_icon);
			holder.txtTitle = (TextView) row.findViewById(R.id.dragon_title);
			holder.available = (TextView) row.findViewById(R.id.available);
			holder.elementIcon1 = (SimpleDraweeView) row.findViewById(R.id.element_icon_1);
			holder.elementIcon2 = (SimpleDraweeView) row.findViewById(R.id.element_icon_2);
			holder.elementIcon3 = (SimpleDraweeView) row.findViewById(R.id.element_icon_3);
			holder.elementIcon4 = (SimpleDraweeView) row.findViewById(R.id.element_icon_4);
			holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
			row.setTag(holder);

		} else {
			holder = (DragonHolder) row.getTag();
		}

		final Dragon dragon = data.get(position);

		// A null entry skips binding, leaving stale content in a reused row.
		if (holder != null && dragon != null) {
			setDragonHolder(dragon, holder);
			// The listener is rebound each time so the click acts on this position's dragon, not
			// on a recycled row's earlier dragon.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mApp.getMyDatabaseManager().ownedPedestal(dragon.getId(), !mOwned);
					// Removing the dragon through the adapter refreshes the list by default, so
					// the unticked or ticked dragon vanishes at once.
					MyPedestalAdapter.this.remove(dragon);
				}
			});
		}

		return row;
	}

	private void setDragonHolder(final Dragon dragon, DragonHolder holder) {
		// The egg image URL, not the icon URL, fills the main image.
		Uri uri = Uri.parse(dragon.getEggUrl());
		holder.imgEgg.setImageURI(uri);
		holder.checkbox.setChecked(mOwned);
		holder.txtTitle.setText(dragon.getName());
		// The badge is visible only for limited dragons, with expired or available text and a
		// drawable. Otherwise it is hidden and its drawable cleared, so reused rows start clean.
		if (dragon.isLimited()) {
			if (dragon.isExpired()) {
				holder.available.setText(R.string.expired);
				holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expired2, 0);
			} else {
				holder.available.setText(R.string.available);
				holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.available2, 0);
			}
			holder.available.setVisibility(View.VISIBLE);
		} else {
			holder.available.setVisibility(View.GONE);
			holder.available.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// The slots are reset to hidden before filling, or a reused row could still show icons
		// from a dragon with more elements.
		holder.elementIcon1.setVisibility(View.GONE);
		holder.elementIcon2.setVisibility(View.GONE);
		holder.elementIcon3.setVisibility(View.GONE);
		holder.elementIcon4.setVisibility(View.GONE);
		
		// Slots are numbered from 1. For example, two elements fill slots 1 and 2, and slots 3 and
		// 4 stay hidden. Any element past the fourth matches no case and is ignored.
		int pos = 1;
		for(Element element: dragon.getElements()) {
			switch(pos) {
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
			++pos;
		}
		
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
				Fragment newFragment = FragmentDragon.newInstance(dragon.getId());
			    FragmentTransaction ft = fm.beginTransaction();
			    ft.replace(R.id.content_frame, newFragment);
			    // The back-stack entry makes Back return to this list.
			    ft.addToBackStack(null);
			    ft.commit();
			}
		});
	}

	/**
	 * Holds the looked-up child views of one row so rebinding a recycled row needs no view
	 * searches.
	 */
	static class DragonHolder {
		RelativeLayout layout;
		SimpleDraweeView imgEgg;
		TextView txtTitle;
		TextView available;
		SimpleDraweeView elementIcon1;
		SimpleDraweeView elementIcon2;
		SimpleDraweeView elementIcon3;
		SimpleDraweeView elementIcon4;
		CheckBox checkbox;
	}

}
