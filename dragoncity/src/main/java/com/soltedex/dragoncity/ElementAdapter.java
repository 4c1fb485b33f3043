/*
 * Binds a list of Element objects to list rows, each showing the element's icon, its name and its
 * dragon count. getView inflates a row and caches its three views in an ElementHolder tag only
 * when no recycled row is given, then setElementHolder fills them from the element at that
 * position. The context must be an Activity, because it is cast to one to get the layout inflater.
 */
package com.soltedex.dragoncity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltedex.dragoncity.model.Element;

import java.util.List;

public class ElementAdapter extends ArrayAdapter<Element> {
    private int layoutResourceId;
    private Context context;
    private List<Element> data = null;

    public ElementAdapter(Context context, int layoutResourceId, List<Element> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ElementHolder holder = null;

        // When convertView is null, a new row is inflated and its views are cached; otherwise the
        // holder comes back from the recycled row's tag.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ElementHolder();
            holder.imgIcon = (SimpleDraweeView)row.findViewById(R.id.element_icon);
            holder.txtTitle = (TextView)row.findViewById(R.id.element_title);
            holder.txtNumber = (TextView)row.findViewById(R.id.element_number);

            row.setTag(holder);
        }

        else
        {
            holder = (ElementHolder)row.getTag();
        }

        Element element = data.get(position);

        // A null element leaves the row showing whatever it held before, either freshly inflated
        // or recycled.
        if(holder != null && element != null) {
            setElementHolder(element, holder);
        }

        return row;
    }

    private void setElementHolder(Element element, ElementHolder holder) {
        Uri uri = Uri.parse(element.getIconUrl());
        holder.imgIcon.setImageURI(uri);
        holder.txtTitle.setText(element.getName());
        // The count is turned into a String first, because TextView.setText(int) would treat the
        // number as a string resource id.
        holder.txtNumber.setText(Integer.toString(element.getNumDragons()));
    }

    static class ElementHolder
    {
        SimpleDraweeView imgIcon;
        TextView txtTitle;
        TextView txtNumber;
    }
}
