/*
 * Shows a list of Facility records in a RecyclerView, one row_view_facility row each, with the
 * facility name and a logo that Glide fetches from the web service root joined with the logo path.
 * The adapter keeps the caller's list, context and OnItemClickListener. onCreateViewHolder
 * inflates a row and builds a holder that looks up its views once. onBindViewHolder then fills
 * those views and sends taps to the listener. The item count comes straight from the list, so the
 * caller must notify the adapter after changing it.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Model.Facility;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerFacility extends RecyclerView.Adapter<RecyclerFacility.CustomViewDectors> {


    Context context;
    List<Facility> mylist;

    public RecyclerFacility(Context context, List<Facility> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickListener listener;


    /**
     * The holder is an inner, non-static class, so it can use the adapter's context for
     * FontManager and can only be built through an adapter instance.
     */
    public class CustomViewDectors extends RecyclerView.ViewHolder {

        TextView text_name;
        RelativeLayout id_relative;
        ImageView avater;
        TextView text_phone;
        TextView text_website;

        public CustomViewDectors(final View itemView) {
            super(itemView);

            FontManager.applyFont(context, itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            id_relative = (RelativeLayout) itemView.findViewById(R.id.id_relative);
            avater = (ImageView) itemView.findViewById(R.id.avater);
            text_phone = (TextView) itemView.findViewById(R.id.text_phone);
            text_website = (TextView) itemView.findViewById(R.id.text_website);
        }

    }


    @Override
    public CustomViewDectors onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_facility, parent, false);

        CustomViewDectors viewHolder = new CustomViewDectors(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        Facility facility = mylist.get(position);
        holder.text_name.setText(facility.getName());
        Glide.with(context).load(RetrofitWebService.getRoot() + facility.getLogo()).into(holder.avater);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is the one captured when the row was bound. The two checked
                    // exceptions the listener declares are printed, and the tap is otherwise
                    // dropped.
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
