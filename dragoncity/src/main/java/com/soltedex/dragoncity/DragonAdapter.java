/*
 * Binds a list of Dragon objects to list rows. Each row shows the dragon's icon, egg image, name,
 * a limited-availability badge and up to four element icons, and tapping the row opens a
 * FragmentDragon for that dragon. getView inflates a row only when no recycled view is given,
 * caching the row's child views in a DragonHolder stored as its tag. setDragonHolder then fills
 * those views from the dragon at that position. Because rows are reused, each bind resets the
 * badge, the element icons and the click listener. The context must be a FragmentActivity, since
 * it is cast to Activity to inflate rows and to FragmentActivity to run the fragment transaction.
 */
package com.soltedex.dragoncity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;

import java.util.List;

public class DragonAdapter extends ArrayAdapter<Dragon> {
    private int layoutResourceId;
    private Context context;
    private List<Dragon> data = null;

    /**
     * The same list is kept in data and passed to ArrayAdapter, so getView reads dragons from the
     * list the caller supplied.
     */
    public DragonAdapter(Context context, int layoutResourceId, List<Dragon> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        DragonHolder holder = null;

        // A null convertView means there is no recycled row, so the layout is inflated and its
        // views are looked up once; a recycled row gets its holder back from the tag instead of
        // calling findViewById again.
        if(row == null)
        {
            // This cast throws ClassCastException unless the adapter was built with an Activity
            // context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new DragonHolder();
            holder.layout = (RelativeLayout)row.findViewById(R.id.dragon_layout);
            holder.imgIcon = (SimpleDraweeView)row.findViewById(R.id.dragon_icon);
            holder.imgEgg = (SimpleDraweeView)row.findViewById(R.id.egg_icon);
            holder.txtTitle = (TextView)row.findViewById(R.id.dragon_title);
            holder.available = (TextView)row.findViewById(R.id.available);
            holder.elementIcon1 = (SimpleDraweeView)row.findViewById(R.id.element_icon_1);
            holder.elementIcon2 = (SimpleDraweeView)row.findViewById(R.id.element_icon_2);
            holder.elementIcon3 = (SimpleDraweeView)row.findViewById(R.id.element_icon_3);
            holder.elementIcon4 = (SimpleDraweeView)row.findViewById(R.id.element_icon_4);

            row.setTag(holder);
        }

        else
        {
            holder = (DragonHolder)row.getTag();
        }

        final Dragon dragon = data.get(position);

        // With a null dragon or holder, the row is returned as it was inflated or recycled,
        // unchanged.
        if(holder != null && dragon != null) {
            setDragonHolder(dragon, holder);
        }

        return row;
    }

    private void setDragonHolder(final Dragon dragon, final DragonHolder holder) {
        Uri uri = Uri.parse(dragon.getIconUrl());
        holder.imgIcon.setImageURI(uri);

        uri = Uri.parse(dragon.getEggUrl());
        holder.imgEgg.setImageURI(uri);

        holder.txtTitle.setText(dragon.getName());

        // Each branch sets both the text and the drawable, because a recycled row may still show
        // the badge of another dragon. A limited, expired dragon shows the expired text and
        // drawable, and a limited, unexpired one shows available. A dragon that is not limited
        // hides the badge and clears its drawable.
        if(dragon.isLimited()) {
            if(dragon.isExpired()) {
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

        // All four icons are hidden first so a recycled row does not keep stale icons; for
        // example, if a row showed three elements and is rebound to a dragon with one, icons 2 and
        // 3 stay hidden.
        holder.elementIcon1.setVisibility(View.GONE);
        holder.elementIcon2.setVisibility(View.GONE);
        holder.elementIcon3.setVisibility(View.GONE);
        holder.elementIcon4.setVisibility(View.GONE);

        // The counter is 1-based and picks the icon slot; the switch has no case past 4, so a
        // fifth or later element is skipped and only the counter advances.
        int counter = 1;
        for(Element element : dragon.getElements()) {
            switch (counter) {
                case 1: uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon1.setImageURI(uri);
                    holder.elementIcon1.setVisibility(View.VISIBLE);
                    break;
                case 2: uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon2.setImageURI(uri);
                    holder.elementIcon2.setVisibility(View.VISIBLE);
                    break;
                case 3: uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon3.setImageURI(uri);
                    holder.elementIcon3.setVisibility(View.VISIBLE);
                    break;
                case 4: uri = Uri.parse(element.getIconUrl());
                    holder.elementIcon4.setImageURI(uri);
                    holder.elementIcon4.setVisibility(View.VISIBLE);
                    break;
            }
            counter ++;
        }

        // The listener is set again on every bind and captures this call's dragon, so a recycled
        // row opens the dragon it currently shows, not the one it was first built for.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The context is cast to FragmentActivity here to reach the support fragment
                // manager, so the adapter only works inside such an activity.
                FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

                // Insert the fragment by replacing any existing fragment
                Fragment newFragment = FragmentDragon.newInstance(dragon.getId());
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, newFragment);

// Add the transaction to the back stack so the user can navigate back
                ft.addToBackStack(null);

// Commit the transaction
                ft.commit();
            }
        });
    }

    /**
     * Holds the child views of one row so a rebind skips the findViewById lookups; an instance is
     * stored as each inflated row's tag.
     */
    static class DragonHolder
    {
        RelativeLayout layout;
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
