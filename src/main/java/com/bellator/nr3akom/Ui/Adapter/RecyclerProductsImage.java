/*
 * Shows a list of image paths as rows of images, each loaded by Glide from the web service root
 * joined with the path, and reports taps by position. It uses the OnItemClickListener from the
 * Data package rather than the Helper one, and applies no fonts. The list is used as given, so the
 * caller must notify the adapter after changing it.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerProductsImage extends RecyclerView.Adapter<RecyclerProductsImage.CustomView> {


    Context context;
    List<String> mylist;
    Activity activity;

    public RecyclerProductsImage(Context context, List<String> mylist, OnItemClickListener onItemClick) {
        this.context = context;
        this.mylist = mylist;
        this.onItemClick = onItemClick;
    }

    OnItemClickListener onItemClick;


    public class CustomView extends RecyclerView.ViewHolder {


        ImageView row_image;

        public CustomView(final View itemView) {
            super(itemView);
            row_image = (ImageView) itemView.findViewById(R.id.row_image);

        }

    }


    @Override
    public CustomView onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_product_image, parent, false);
        CustomView viewHolder = new CustomView(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomView holder, final int position) {
        // Each bind logs the raw path under the tag ssss before loading it.
        Log.e("ssss", mylist.get(position));
        Glide.with(context).load(RetrofitWebService.getRoot() + mylist.get(position)).into(holder.row_image);


        // The lambda captures the position at bind time. A JSONException or FileNotFoundException
        // thrown by the listener is printed and not passed on.
        holder.itemView.setOnClickListener(v -> {
            try {
                onItemClick.onItemClick(v, position);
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
