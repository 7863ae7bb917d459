/*
 * Lists Services rows by ar_name with an on/off image and passes row taps, with their position, to
 * an OnItemClickListener. Selection is held outside the adapter in a parallel list of Integers,
 * where 1 marks a selected service. The caller must keep one entry per service, change it and then
 * notify the adapter; bind only reads it.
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

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RecyclerServicesEnterprise extends RecyclerView.Adapter<RecyclerServicesEnterprise.CustomViewServicesEnterprise> {

    private OnItemClickListener listener;
    Context context;
    /**
     * The empty default list is replaced by the caller's list in the constructor.
     */
    public List<Integer> selectPositionList = new ArrayList<>();
    List<Services> mylist;


    public RecyclerServicesEnterprise(Context context, List<Services> mylist, List<Integer> selectPositionList, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
        this.selectPositionList = selectPositionList;
    }
    public class CustomViewServicesEnterprise extends RecyclerView.ViewHolder {
        TextView row_Type_name;
        RelativeLayout row_user_type_layout;
        ImageView row_image;

        /**
         * Fonts are applied to the inflated row before the name text, layout and image views are
         * looked up.
         */
        public CustomViewServicesEnterprise(View view) {
            super(view);
            FontManager.applyFont(context, view);
            row_Type_name = (TextView) itemView.findViewById(R.id.row_type_name);
            row_user_type_layout = (RelativeLayout) itemView.findViewById(R.id.row_user_type_layout);
            row_image = (ImageView) itemView.findViewById(R.id.row_image);
        }
    }
    @Override
    public CustomViewServicesEnterprise onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_sevice, parent, false);
        return new CustomViewServicesEnterprise(v);
    }

    @Override
    public void onBindViewHolder(CustomViewServicesEnterprise holder, final int  position) {
        // Each row reads its entry by the same index in both lists, so the two lists must stay
        // aligned.
        holder.row_Type_name.setText(mylist.get(position).ar_name + "");

        // The Integer is unboxed and compared with 1. For example, an entry of 0 shows the off
        // image.
        if (1==selectPositionList.get(position)){
            holder.row_image.setImageResource(R.drawable.s_b_on);
        }else {
            holder.row_image.setImageResource(R.drawable.s_b_off);
        }


        // Taps report the bound position; JSON and file exceptions from the listener are printed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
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

    /**
     * Returning the position makes every row its own view type, which limits holder reuse to that
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
