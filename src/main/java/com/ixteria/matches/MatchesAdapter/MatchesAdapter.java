/*
 * Backs a list of matched users with one row per User, showing the name, last message and a round
 * thumbnail. Every mutator changes the in-memory list and then calls notifyDataSetChanged so the
 * attached list view redraws. Tapping a row starts MessagingActivity with the match id and the
 * whole User as a Parcelable extra.
 */
package com.ixteria.matches.MatchesAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixteria.android.MessagingActivity;
import com.ixteria.android.R;
import com.ixteria.android.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MatchesAdapter extends BaseAdapter {

    Context context;
    private LayoutInflater layoutInflater;
    private List<User> matches;

    public MatchesAdapter(Activity activity, Context _context) {
        layoutInflater = activity.getLayoutInflater();
        matches = new ArrayList<>();
        context = _context;
    }

    public void removeMatch(int i) {
        matches.remove(i);
        this.notifyDataSetChanged();
    }

    public void addMatch(User user) {
        matches.add(user);
        this.notifyDataSetChanged();
    }

    public void addMatchToStart(User user) {
        matches.add(0, user);
        this.notifyDataSetChanged();
    }

    /**
     * Moves the updated user to the top: inserting at 0 shifts the old entry from i to i+1, which
     * is then removed. Example: [A, B, C] with B' and i=1 becomes [B', A, B, C], then [B', A, C].
     */
    public void updateMatch(User user, int i) {
        matches.add(0, user);
        matches.remove(i+1);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public User getItem(int i) {
        return matches.get(i);
    }

    /**
     * The position doubles as the id, so ids change whenever rows are inserted or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = layoutInflater.inflate(R.layout.matches_list_item, viewGroup, false);

        final User match = matches.get(i);

        TextView matchName = (TextView) view.findViewById(R.id.match_name);
        TextView matchLastMessage = (TextView) view.findViewById(R.id.match_last_message);
        CircleImageView interestImage = (CircleImageView) view.findViewById(R.id.deal_picture);



        matchName.setText(match.name);

        // lastMessage must be non-null here, because its body and read flag are read directly.
        matchLastMessage.setText(match.lastMessage.body);
        if (!match.lastMessage.read)
            matchName.setTypeface(null,Typeface.BOLD);
        else
            // recycled rows may still be bold from an unread match
            matchName.setTypeface(null,Typeface.NORMAL);

        Picasso.with(context)
                .load(match.getThumbnail())
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(interestImage);

        // A new listener is set on every bind, replacing the one left from the row's previous
        // match; because match is final, the click uses this row's User.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessagingActivity.class);
                intent.putExtra("MATCH_ID", match.matchId);
                intent.putExtra("MATCHED_USER", match);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
