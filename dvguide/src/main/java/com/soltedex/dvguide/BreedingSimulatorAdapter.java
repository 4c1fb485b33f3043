package com.soltedex.dvguide;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

import java.util.List;

/**
 * This adapter loads the data for the selectors shown in the breeding simulator. 
 */
public class BreedingSimulatorAdapter extends ArrayAdapter <Dragon>
{

	/**
	 * Must be an Activity, because both row methods cast it to get the layout inflater.
	 */
	private Context context;
	
	private List<Dragon> data = null;
	
	/**
	 * True selects the left-row layout for the first selector. False selects the right-row layout
	 * for the second.
	 */
	private boolean left;
	
	/**
	 * @param context
	 * @param layoutResourceId
	 * @param data
	 * @param left
	 */
	public BreedingSimulatorAdapter(Context context, int layoutResourceId,	List<Dragon> data, boolean left) {
		// layoutResourceId is only handed to the superclass. Rows are always built from the two
		// fixed layouts chosen by left.
		super(context, layoutResourceId, data);
		this.context = context;
		this.data = data;
		this.left = left;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// get the view
		View v = null;
		// get the layout inflater
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		// inflate the view (differently if it's a view for the first selector or the second selector)
		if(left) {
			// convertView is ignored, so every call inflates a new row. The holder is never stored
			// with setTag. Passing false lets the parent supply layout params without attaching
			// the view.
			v = inflater.inflate(R.layout.breeding_simulator_left_row, parent, false);
		} else {
			v = inflater.inflate(R.layout.breeding_simulator_right_row, parent, false);
		}
		// create the holder
		DragonSimulatorHolder holder = new DragonSimulatorHolder();
		// cache stuffs
		holder.imgIcon = (SimpleDraweeView) v.findViewById(R.id.dragon_icon);
		holder.txtTitle = (TextView) v.findViewById(R.id.dragon_name);
		holder.elementIcon1 = (SimpleDraweeView) v.findViewById(R.id.element_icon_1);
		holder.elementIcon2 = (SimpleDraweeView) v.findViewById(R.id.element_icon_2);
		holder.elementIcon3 = (SimpleDraweeView) v.findViewById(R.id.element_icon_3);
		holder.elementIcon4 = (SimpleDraweeView) v.findViewById(R.id.element_icon_4);
		
		// get the dragon
		Dragon dragon = data.get(position);

		// set the holder
		setDragonSimulatorHolder(dragon, holder);	
		
		// return the row
		return v;
		
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		// get the view
		View v = null;
		// get the layout inflater
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		// inflate the view (differently if it's a view for the first selector or the second selector)
		if(left) {
			// Mirrors getView, so the open drop-down list shows the same row as the closed
			// selector.
			v = inflater.inflate(R.layout.breeding_simulator_left_row, parent, false);
		} else {
			v = inflater.inflate(R.layout.breeding_simulator_right_row, parent, false);
		}
		// create the holder
		DragonSimulatorHolder holder = new DragonSimulatorHolder();
		// cache stuffs
		holder.imgIcon = (SimpleDraweeView) v.findViewById(R.id.dragon_icon);
		holder.txtTitle = (TextView) v.findViewById(R.id.dragon_name);
		holder.elementIcon1 = (SimpleDraweeView) v.findViewById(R.id.element_icon_1);
		holder.elementIcon2 = (SimpleDraweeView) v.findViewById(R.id.element_icon_2);
		holder.elementIcon3 = (SimpleDraweeView) v.findViewById(R.id.element_icon_3);
		holder.elementIcon4 = (SimpleDraweeView) v.findViewById(R.id.element_icon_4);
		
		// get the dragon
		Dragon dragon = data.get(position);

		// set the holder
		setDragonSimulatorHolder(dragon, holder);	
		
		// return the row
		return v;
		
	}
	
	/**
	 * Put the data into the holder.
	 * Since we use SimpleDraweeViews, we have to parse the url couple of times.
	 * 
	 * @param dragon
	 * @param holder
	 */
	private void setDragonSimulatorHolder(Dragon dragon, DragonSimulatorHolder holder) {
		
		// get the dragon icon
		Uri u = Uri.parse(dragon.getIconUrl());
		holder.imgIcon.setImageURI(u);

		// parse the egg url (not shown in this row)
		u = Uri.parse(dragon.getEggUrl());

		// set the title
		holder.txtTitle.setText(dragon.getName());
		
		// reset visibility of elements
		holder.elementIcon1.setVisibility(View.GONE);
		holder.elementIcon2.setVisibility(View.GONE);
		holder.elementIcon3.setVisibility(View.GONE);
		holder.elementIcon4.setVisibility(View.GONE);
		// show the elements
		int i = 1;
		// Iterating a null elements list throws NullPointerException. An empty list leaves all
		// four icons hidden. Elements past the fourth still advance i but match no case, so at
		// most four icons appear.
		for(Element element : dragon.getElements()) {
			// i is the 1-based slot that the current element fills.
			switch (i) {
				case 1:
					u = Uri.parse(element.getIconUrl());
					holder.elementIcon1.setImageURI(u);
					holder.elementIcon1.setVisibility(View.VISIBLE);
					break;
					
				case 2:
					u = Uri.parse(element.getIconUrl());
					holder.elementIcon2.setImageURI(u);
					holder.elementIcon2.setVisibility(View.VISIBLE);
					break;
					
				case 3:
					u = Uri.parse(element.getIconUrl());
					holder.elementIcon3.setImageURI(u);
					holder.elementIcon3.setVisibility(View.VISIBLE);
					break;
					
				case 4:
					u = Uri.parse(element.getIconUrl());
					holder.elementIcon4.setImageURI(u);
					holder.elementIcon4.setVisibility(View.VISIBLE);
					break;

			}
			i++;
		}
		
	}
	
	
	/**
	 * The main row container
	 */
	private static class DragonSimulatorHolder
	{
		/**
		 * Holds the views looked up in one row, keyed by the ids used in the row layouts.
		 */
		SimpleDraweeView imgIcon;
		SimpleDraweeView elementIcon1;
		SimpleDraweeView elementIcon2;
		SimpleDraweeView elementIcon3;
		SimpleDraweeView elementIcon4;
		TextView txtTitle;
	}
	
}
