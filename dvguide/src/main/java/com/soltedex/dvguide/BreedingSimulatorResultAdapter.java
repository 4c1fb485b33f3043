package com.soltedex.dvguide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
 * This adapter loads the data for breeding simulator when we load the result view. 
 */
public class BreedingSimulatorResultAdapter extends ArrayAdapter <Dragon>
{

	/**
	 * The single layout inflated for every result row.
	 */
	private int layoutResourceId;
	
	private Context context;
	
	private List<Dragon> data = null;
	
	public BreedingSimulatorResultAdapter(Context context, int layoutResourceId, List<Dragon> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// get the view
		View v = convertView;
		// get the shared preferences
		SharedPreferences prefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
		// is there an upgrade in place?
		boolean upgraded = prefs.getBoolean(Constants.SP_UPGRADED_TIME_KEY, false);
		
		// holder
		DragonResultHolder holder = null;

		// A new row is inflated once, and its holder is attached with setTag. A recycled row gets
		// its holder back with getTag, which assumes the view came from this adapter. The upgraded
		// flag is read from preferences on every call, so a change shows up on the next bind.
		if(v == null) {
			
			// get the layout inflater
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			// inflate the view
			v = inflater.inflate(layoutResourceId, parent, false);
			// create the holder
			holder = new DragonResultHolder();
			// cache stuffs
			holder.imgIcon = (SimpleDraweeView) v.findViewById(R.id.dragon_icon);
			holder.imgEgg = (SimpleDraweeView) v.findViewById(R.id.egg_icon);
			holder.txtTitle = (TextView) v.findViewById(R.id.dragon_title);
			holder.txtTime = (TextView) v.findViewById(R.id.time);
			holder.elementIcon1 = (SimpleDraweeView) v.findViewById(R.id.element_icon_1);
			holder.elementIcon2 = (SimpleDraweeView) v.findViewById(R.id.element_icon_2);
			holder.elementIcon3 = (SimpleDraweeView) v.findViewById(R.id.element_icon_3);
			holder.elementIcon4 = (SimpleDraweeView) v.findViewById(R.id.element_icon_4);

			// cache the holder
			v.setTag(holder);

		} else {
			holder = (DragonResultHolder)v.getTag();
		}
			
		// get the dragon
		Dragon dragon = data.get(position);

		// set the holder
		if(holder != null && dragon != null) {
			// When the dragon entry is null, binding is skipped. A recycled row then keeps
			// whatever it showed before.
			setDragonResultHolder(dragon, holder, upgraded);	
		}
		
		// return the row
		return v;
		
	}
	
	
	/**
	 * Put the data into the holder.
	 * Since we use SimpleDraweeViews, we have to parse the url couple of times.
	 * 
	 * @param dragon
	 * @param holder
	 * @param upgraded
	 */
	private void setDragonResultHolder(Dragon dragon, DragonResultHolder holder, boolean upgraded) {
		
		// get the dragon icon
		Uri u = Uri.parse(dragon.getIconUrl());
		holder.imgIcon.setImageURI(u);

		// get the egg
		u = Uri.parse(dragon.getEggUrl());
		// Unlike the selector rows, the result row shows the egg image.
		holder.imgEgg.setImageURI(u);

		// set the title
		holder.txtTitle.setText(dragon.getName());
		
		// set the incubation time
		holder.txtTime.setText(dragon.getFormattedIncubationTime(upgraded));
		
		// reset visibility of elements
		holder.elementIcon1.setVisibility(View.GONE);
		holder.elementIcon2.setVisibility(View.GONE);
		holder.elementIcon3.setVisibility(View.GONE);
		holder.elementIcon4.setVisibility(View.GONE);
		// show the elements
		int i = 1;
		// The GONE reset above matters because rows are recycled. Without it, a row reused from a
		// dragon with more elements would keep its extra icons. At most four are shown, and a null
		// elements list throws NullPointerException.
		for(Element element : dragon.getElements()) {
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
	private static class DragonResultHolder
	{
		/**
		 * Row views cached per recycled row through setTag and getTag.
		 */
		SimpleDraweeView imgIcon;
		SimpleDraweeView imgEgg;
		SimpleDraweeView elementIcon1;
		SimpleDraweeView elementIcon2;
		SimpleDraweeView elementIcon3;
		SimpleDraweeView elementIcon4;
		TextView txtTitle;
		TextView txtTime;
	}
	
}
