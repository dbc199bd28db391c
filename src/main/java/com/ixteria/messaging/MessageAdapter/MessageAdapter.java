/*
 * Keeps messages and their view types in two parallel lists that addMessage grows together, so
 * index i in one always belongs to index i in the other. getView uses the type to pick the row
 * layout. A type count of 2 lets the list hand each recycled row only to rows of the same type.
 */
package com.ixteria.messaging.MessageAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixteria.android.Message;
import com.ixteria.android.R;

import java.util.ArrayList;

/**
 * The chat history. Type 0 is an outgoing message and type 1 an incoming one, each with its own
 * row layout.
 */
public class MessageAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Message> messages = new ArrayList<>();
    private ArrayList<Integer> types = new ArrayList<>();

    public MessageAdapter(Activity activity) {
        layoutInflater = activity.getLayoutInflater();
    }

    /**
     * type must be 0 or 1. ListView needs types below getViewTypeCount, and getView treats any
     * value other than 0 as incoming.
     */
    public void addMessage(Message message, int type) {
        messages.add(message);
        types.add(type);
        notifyDataSetChanged();
    }

    public String getMessageText(int i) {
        return messages.get(i).body;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        return types.get(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // The layout is chosen only when inflating. A recycled view always comes from a row of
            // the same type, so it already has the right layout.
            int layout = getItemViewType(i) == 0 ? R.layout.message_outgoing : R.layout.message_incoming;
            convertView = layoutInflater.inflate(layout, viewGroup, false);
        }
        ((TextView) convertView).setText(messages.get(i).body);
        return convertView;
    }
}
