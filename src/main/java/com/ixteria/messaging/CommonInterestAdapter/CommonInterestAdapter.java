package com.ixteria.messaging.CommonInterestAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixteria.android.Deal;
import com.ixteria.android.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of deals, each with its picture and card title.
 */
public class CommonInterestAdapter extends BaseAdapter {
    /**
     * The inflater is taken from the activity once and reused for every row.
     */
    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<Deal> interests = new ArrayList<>();

    public CommonInterestAdapter(Activity activity, Context _context) {
        layoutInflater = activity.getLayoutInflater();
        context = _context;
    }

    public void addInterest(Deal deal) {
        interests.add(deal);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return interests.size();
    }

    @Override
    public Object getItem(int i) {
        return interests.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id. Since addInterest only appends, an existing row keeps
        // its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled row is refilled in place; only the first rows are inflated.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.common_interest_item, viewGroup, false);
        }
        bindInterest(context, convertView, interests.get(i));
        return convertView;
    }

    /**
     * Shows the deal's picture and card title in a common_interest_item view.
     */
    public static void bindInterest(Context context, View v, Deal deal) {
        ((TextView) v.findViewById(R.id.interest_title)).setText(deal.cardTitle);
        // Only the first picture is shown. A deal with an empty pictures list makes get(0) throw
        // IndexOutOfBoundsException.
        Picasso.with(context).load(deal.pictures.get(0)).placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder).fit().centerCrop()
                .into((ImageView) v.findViewById(R.id.interest_picture));
    }
}
