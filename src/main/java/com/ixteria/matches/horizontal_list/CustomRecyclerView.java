/*
 * Binds matched users to round-picture cells in a RecyclerView and opens MessagingActivity for the
 * tapped one. addItem and deleteItem change the list and then send the notify call for that one
 * position, so the view animates just that change. Changing the list anywhere else without a
 * notify call leaves the view out of step with it.
 */
package com.ixteria.matches.horizontal_list;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixteria.android.MessagingActivity;
import com.ixteria.android.R;
import com.ixteria.android.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Adapter of the horizontal row of new matches. It works on the list it is given, so the owner
 * sees every change.
 */
public class CustomRecyclerView extends RecyclerView.Adapter<CustomRecyclerView.ViewHolder> {
    private ArrayList<User> matches;
    private Context context;

    public CustomRecyclerView(ArrayList<User> list, Context _context) {
        matches = list;
        context = _context;
    }

    public void addItem(User user) {
        matches.add(user);
        // The new item lands at index size-1. For example, a list of 3 grows to 4 and position 3
        // is announced.
        notifyItemInserted(matches.size() - 1);
    }

    public void addItem(User user, int position) {
        // position may run from 0 to size. Past that, ArrayList.add throws
        // IndexOutOfBoundsException before any notify is sent.
        matches.add(position, user);
        notifyItemInserted(position);
    }

    public void deleteItem(int position) {
        // An out-of-range position throws here, so the view is never told of a removal that did
        // not happen.
        matches.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_match_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // match is final so the anonymous listener can capture it. Each bind sets a fresh
        // listener, so a recycled cell opens the user it now shows.
        final User match = matches.get(position);
        holder.name.setText(match.name);
        // fit() waits for the view's measured size and scales to it, and centerCrop then fills the
        // circle. The placeholder shows both while loading and on failure.
        Picasso.with(context).load(match.getThumbnail()).placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder).fit().centerCrop().into(holder.picture);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessagingActivity.class);
                intent.putExtra("MATCH_ID", match.matchId);
                // putExtra takes the user only as a Parcelable or Serializable, which
                // MessagingActivity reads back from the extras.
                intent.putExtra("MATCHED_USER", match);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView picture;
        TextView name;

        public ViewHolder(View v) {
            super(v);
            picture = (CircleImageView) v.findViewById(R.id.match_picture);
            name = (TextView) v.findViewById(R.id.match_name);
        }
    }
}
