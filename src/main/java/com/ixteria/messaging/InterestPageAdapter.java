/*
 * Supplies ViewPager pages, one per deal, each inflated fresh and filled by the same bind method
 * as the list rows. The pager calls instantiateItem to put a page into the container and
 * destroyItem to take it out. isViewFromObject pairs them because the page view itself serves as
 * the key object.
 */
package com.ixteria.messaging;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixteria.android.Deal;
import com.ixteria.android.R;
import com.ixteria.messaging.CommonInterestAdapter.CommonInterestAdapter;

import java.util.ArrayList;

/**
 * Pages of the conversation starter: one per common interest, with its picture and card title.
 */
public class InterestPageAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<Deal> interests = new ArrayList<>();

    public InterestPageAdapter(Context _context) {
        context = _context;
    }

    public void addInterest(Deal deal) {
        interests.add(deal);
        // The pager re-reads getCount. Pages already built stay in place because the default
        // getItemPosition reports them unchanged.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return interests.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.common_interest_item, container, false);
        CommonInterestAdapter.bindInterest(context, page, interests.get(position));
        // The adapter must add the page to the container itself; a page that is returned without
        // being added never appears.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
