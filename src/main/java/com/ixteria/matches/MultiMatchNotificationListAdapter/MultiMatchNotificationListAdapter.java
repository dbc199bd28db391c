/*
 * Feeds a list view with one row per matched user: each row shows the user's name and thumbnail
 * beside the first picture of one shared deal, and tapping a row opens MessagingActivity for that
 * match. The user list can be replaced as a whole or grown one entry at a time, and both paths
 * refresh the list. The deal is set separately and read by every row, so setMatchedInterest has to
 * be called before any row is drawn.
 */
package com.ixteria.matches.MultiMatchNotificationListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixteria.android.Deal;
import com.ixteria.android.MessagingActivity;
import com.ixteria.android.R;
import com.ixteria.android.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MultiMatchNotificationListAdapter extends BaseAdapter {
    private ArrayList<User> matches;
    private Deal matchedInterest;
    private LayoutInflater layoutInflater;
    Context context;

    public MultiMatchNotificationListAdapter(Activity activity, Context _context) {
        layoutInflater = activity.getLayoutInflater();
        this.matches = new ArrayList<>();
        context  = _context;
    }

    public void addMatch(User match) {
        this.matches.add(match);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes the caller makes to it later
     * appear after the next refresh.
     */
    public void setMatches(ArrayList<User> _matches) {
        this.matches = _matches;
        this.notifyDataSetChanged();
    }

    public void setMatchedInterest(Deal _interest) {
        this.matchedInterest = _interest;
    }

    @Override
    public int getCount() {
        return this.matches.size();
    }

    @Override
    public Object getItem(int i) {
        return this.matches.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row's place in the list and not the
        // user shown there.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;

        // Inflates the layout only when no recycled row is offered; every view below is rebound,
        // so a reused row shows no data from its previous user.
        if(v == null) {
            v = layoutInflater.inflate(R.layout.multi_match_list_item, viewGroup, false);
        }

        final User match = this.matches.get(i);

        TextView matchName = (TextView) v.findViewById(R.id.match_name);
        matchName.setText(match.name);

        CircleImageView matchProfilePicture = (CircleImageView) v.findViewById(R.id.match_picture);
        Picasso.with(context)
                .load(match.getThumbnail())
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .fit().centerCrop()
                .into(matchProfilePicture);

        CircleImageView dealPicture = (CircleImageView) v.findViewById(R.id.deal_picture);
        // Reads the deal's first picture for every row, so the deal must be set and must hold at
        // least one picture before this runs.
        Picasso.with(context)
                .load(this.matchedInterest.pictures.get(0))
                .fit().centerCrop()
                .into(dealPicture);

        // The listener captures this row's user as final, so a recycled view gets a fresh listener
        // pointing at the user it now shows.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, MessagingActivity.class);
                intent.putExtra("MATCH_ID", match.matchId);

                // Only pass the user along when its details are already loaded
                if(match.bio != null) {
                    intent.putExtra("MATCHED_USER", match);
                }

                context.startActivity(intent);
            }
        });

        return v;
    }
}
