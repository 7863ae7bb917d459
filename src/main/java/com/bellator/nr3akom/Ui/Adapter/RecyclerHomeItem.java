/*
 * Lists home menu entries from HomeItem objects, each row showing a name, a drawable resource
 * image and a count badge. The constructor stores the context, list and click listener.
 * onCreateViewHolder inflates row_view_home_item, and the holder applies fonts to the row and then
 * finds its four views once. onBindViewHolder copies one item into those views and makes the whole
 * row report its position to the listener. getItemViewType returns the position, so each row has
 * its own view type.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Model.HomeItem;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerHomeItem extends RecyclerView.Adapter<RecyclerHomeItem.CustomViewHomeItem> {


    Context context;
    List<HomeItem> mylist;

    public RecyclerHomeItem(Context context, List<HomeItem> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickListener listener;


    public class CustomViewHomeItem extends RecyclerView.ViewHolder {

        TextView row_name;
        TextView count_row_notf;
        LinearLayout row_layout;
        ImageView row_image;

        public CustomViewHomeItem(final View itemView) {
            super(itemView);
            // As an inner class, the holder applies fonts with the adapter's context rather than
            // the row's own.
            FontManager.applyFont(context, itemView);
            row_name = itemView.findViewById(R.id.row_name);
            count_row_notf = itemView.findViewById(R.id.count_row_notf);
            row_layout = itemView.findViewById(R.id.row_layout);
            row_image = itemView.findViewById(R.id.row_image);

        }

    }


    @Override
    public CustomViewHomeItem onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_home_item, parent, false);
        CustomViewHomeItem viewHolder = new CustomViewHomeItem(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHomeItem holder, final int position) {
        HomeItem homeItem = mylist.get(position);
        // Appending an empty string turns the name into text, so a null name shows as the word
        // null instead of failing.
        holder.row_name.setText(homeItem.getName() + "");
        holder.row_image.setImageResource(homeItem.getImgRes());
        // The badge is only shown when there are pending requests
        if (homeItem.getCountRequest() > 0) {
            holder.count_row_notf.setText("" + homeItem.getCountRequest());
            holder.count_row_notf.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text as well as hiding it means a rebound row never keeps an earlier
            // count. A count of 0 or any negative value lands here.
            holder.count_row_notf.setText("");
            holder.count_row_notf.setVisibility(View.GONE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reports the position as it was when this row was bound. A JSONException or
                    // FileNotFoundException thrown by the listener is only printed.
                    listener.onItemClick(v, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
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
