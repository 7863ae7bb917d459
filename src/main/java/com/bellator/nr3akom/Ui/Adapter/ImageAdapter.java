/*
 * Shows each ImagesUp in a row_view_product_image cell through Glide. A picked image loads from
 * its local Uri, and a server image loads from RetrofitWebService.getRoot() plus its stored path.
 * A tap passes the bound position to the OnItemClickListener. The checked exceptions that listener
 * declares are printed and dropped.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Model.ImagesUp;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

/**
 * Grid of an order's images: a picked one from its local Uri, one already on the server from its
 * relative path. A tap is reported to the caller.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.CustomView> {

    Context context;
    List<ImagesUp> mylist;
    OnItemClickListener onItemClick;

    public ImageAdapter(Context context, List<ImagesUp> mylist, OnItemClickListener onItemClick) {
        this.context = context;
        this.mylist = mylist;
        this.onItemClick = onItemClick;
    }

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
        return new CustomView(view);
    }

    @Override
    public void onBindViewHolder(CustomView holder, final int position) {
        ImagesUp image = mylist.get(position);
        // A non-null Uri takes priority, so an image that has both a Uri and a server path is
        // shown from the device.
        if (image.getUri() != null) {
            Glide.with(context).load(image.getUri()).into(holder.row_image);
        } else {
            // The root ends in "/", so the stored path is appended directly with no separator
            // added.
            Glide.with(context).load(RetrofitWebService.getRoot() + image.getImages()).into(holder.row_image);
        }

        // Passes the position captured at bind time. After items are inserted or removed, the rows
        // must be rebound for this position to match the list again.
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
}
