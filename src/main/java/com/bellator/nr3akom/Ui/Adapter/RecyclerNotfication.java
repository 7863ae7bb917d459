/*
 * Lists Notifications with their message body and creation date, plus a clickable inner layout
 * that is hidden for type "0". onCreateViewHolder inflates row_item_notifications, and the holder
 * caches its views after applying fonts through the adapter's context. onBindViewHolder fills one
 * row and attaches a click handler to the inner layout. That handler passes the position and the
 * tag "view" to the OnItemClickTagListener given to the constructor. The row itself gets no click
 * handler; only the inner layout does.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Model.Install.Specialization;
import com.bellator.nr3akom.Model.Notifications;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RecyclerNotfication extends RecyclerView.Adapter<RecyclerNotfication.CustomViewDectors> {


    Context context;
    List<Notifications> mylist;
    List<Specialization> specializationList = new ArrayList<>();

    public RecyclerNotfication(Context context, List<Notifications> mylist, OnItemClickTagListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickTagListener listener;


    public class CustomViewDectors extends RecyclerView.ViewHolder {

        TextView row_text_title;
        TextView row_text_body;
        TextView row_text_date;
        LinearLayout layout_view_inside;

        public CustomViewDectors(final View itemView) {
            super(itemView);
            FontManager.applyFont(context, itemView);
            row_text_title = itemView.findViewById(R.id.row_text_title);
            row_text_body = itemView.findViewById(R.id.row_text_body);
            row_text_date = itemView.findViewById(R.id.row_text_date);
            layout_view_inside = itemView.findViewById(R.id.layout_view_inside);

        }

    }


    @Override
    public CustomViewDectors onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_notifications, parent, false);

        CustomViewDectors viewHolder = new CustomViewDectors(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        Notifications notification = mylist.get(position);
        // Appending an empty string turns the message and date into text, and a null value prints
        // as the word null.
        holder.row_text_body.setText(notification.getMessage() + "");
        holder.row_text_date.setText(notification.getCreated_at() + "");

        // Type "0" notifications have nothing to open
        if (TextUtils.equals("0", notification.getType())) {
            holder.layout_view_inside.setVisibility(View.GONE);
        } else {
            holder.layout_view_inside.setVisibility(View.VISIBLE);

        }
        // The handler is attached in both branches, but while the layout is GONE it cannot be
        // tapped. The tag passed is always the string view.
        holder.layout_view_inside.setOnClickListener(v -> {
            try {
                listener.onItemClick(v, position, "view");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public int getItemCount() {
        return mylist.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
