/*
 * Grid adapter over Picture items in which each cell view is itself an ImageView filled by Picasso
 * and recycled between positions.
 */
package com.ixteria.photoGallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixteria.android.Picture;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Cells of the photo grid over the caller's own list: each shows the photo's small picture.
 */
public class GridViewAdapter extends ArrayAdapter<Picture> {
    private int layoutResourceId;

    public GridViewAdapter(Context context, int _layoutResourceId, ArrayList<Picture> pictures) {
        super(context, _layoutResourceId, pictures);
        layoutResourceId = _layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be an ImageView, because the whole cell view is cast to one
            // below.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        // Loading into a reused cell replaces any request Picasso still has pending for that view,
        // so a fast scroll does not leave an old photo behind.
        Picasso.with(getContext()).load(getItem(position).picture).fit().centerCrop().into((ImageView) convertView);
        return convertView;
    }
}
