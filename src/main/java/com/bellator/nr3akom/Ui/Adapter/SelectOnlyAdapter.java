/*
 * Lists Select items by ar_name and shows a checkbox icon on at most one row, the one whose
 * position equals the public selectPosition. Taps are passed with their position to the Data
 * package's OnItemClickListener. The caller is expected to store the chosen position in
 * selectPosition and refresh the list so the icon moves.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class SelectOnlyAdapter extends RecyclerView.Adapter<SelectOnlyAdapter.MyViewHolder> {
    private List<Select> locationList;
    private Context context;
    private OnItemClickListener listener;
    /**
     * -1 matches no position, so no row shows the icon until the caller assigns an index and
     * notifies the adapter.
     */
    public int selectPosition = -1;


    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View finalView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent,false);
        return new MyViewHolder(finalView);
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Select select = locationList.get(position);

        Log.e("eqssss", "onBindViewHolder " + selectPosition);
        // Both branches set visibility explicitly, so a recycled holder never keeps the icon from
        // an earlier row.
        if (position == selectPosition) {
            holder.select_icon.setVisibility(View.VISIBLE);
        } else {
            holder.select_icon.setVisibility(View.GONE);
        }
        holder.text.setText(select.getAr_name());

        // Passes the bound position on; checked exceptions from the listener are printed and not
        // propagated.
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
        return locationList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView flag_img, select_icon;

        /**
         * The checkbox icon is hidden when the holder is created; bind then shows it only for the
         * selected position.
         */
        MyViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            flag_img = (ImageView) view.findViewById(R.id.flag_img);
            select_icon = (ImageView) view.findViewById(R.id.checkbox);
            select_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the caller's list as given; selectPosition starts at -1 for every new adapter.
     */
    public SelectOnlyAdapter(Context context, List<Select> locationList, OnItemClickListener listener) {
        this.locationList = locationList;
        this.context = context;
        this.listener = listener;
    }
}
