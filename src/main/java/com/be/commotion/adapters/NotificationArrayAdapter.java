/*
 * Shows Notification objects as rows of the cell_notification layout, with message and subtext.
 * Items are not kept in ArrayAdapter's own storage but in the static notifications list, which
 * getCount and getItem read; a new adapter replaces that list with an empty one, and setArrayList
 * swaps in the caller's list without notifying the view.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.Notification;

import java.util.ArrayList;

public class NotificationArrayAdapter extends ArrayAdapter<Notification> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Static, so one list is shared by every instance, and constructing another adapter resets it
     * for all of them.
     */
    public static ArrayList<Notification> notifications = new ArrayList<Notification>();

    public NotificationArrayAdapter(Context c) {
        super(c, 0);
        this.context = c;
        notifications = new ArrayList<>();
    }

    public void setArrayList(ArrayList<Notification> array) {
        notifications = array;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position){
        // Reads the static list, so position must be below its size or get throws
        // IndexOutOfBoundsException.
        return notifications.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);

        if(inflater == null){
            inflater = LayoutInflater.from(getContext());
        }

        Notification item = getItem(position);

        if(convertView == null){
            convertView = inflater.inflate(R.layout.cell_notification,null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvNotificationText);
        TextView tvSubText = (TextView) convertView.findViewById(R.id.tvNotificationSubtext);

        tvTitle.setText(item.getMessage());
        tvSubText.setText(item.getSubText());

        return convertView;
    }

}
