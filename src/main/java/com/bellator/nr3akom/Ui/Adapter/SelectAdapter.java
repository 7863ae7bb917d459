/*
 * Lists Select items by ar_name with a checkbox icon, allowing several rows to be selected at
 * once. A caller-supplied list of Integers, one per item, marks selected rows with 1. Taps are
 * passed with their position to the Data package's OnItemClickListener, whose handler is expected
 * to update that list and refresh the adapter.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.MyViewHolder> {
    private List<Select> locationList;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Bind checks this field against the position, but the per-row list below always decides the
     * final icon visibility.
     */
    public int selectPosition = -1;
    /**
     * Replaced by the caller's list in the constructor; it must hold an entry for every index of
     * locationList.
     */
    public List<Integer> selectPosList = new ArrayList<>();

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

        // The visibility chosen here is reset to GONE on the next step, so only selectPosList
        // affects the result.
        if (position == selectPosition) {
            holder.select_icon.setVisibility(View.VISIBLE);
        } else {
            holder.select_icon.setVisibility(View.GONE);
        }

        holder.select_icon.setVisibility(View.GONE);
        // Unboxes the row's entry; for example, entries [0, 1, 1] show the icon on rows 1 and 2
        // only.
        if (1 == selectPosList.get(position)) {
            holder.select_icon.setVisibility(View.VISIBLE);
        }
        holder.text.setText(select.getAr_name());

        // The position is captured when the row is bound; the listener's JSON and file exceptions
        // are printed.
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
         * The checkbox view starts hidden, so a row shows it only after bind finds a 1 for that
         * row.
         */
        MyViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            flag_img = (ImageView) view.findViewById(R.id.flag_img);
            select_icon = (ImageView) view.findViewById(R.id.checkbox);
            select_icon.setVisibility(View.GONE);
        }
    }

    public SelectAdapter(Context context, List<Select> locationList, List<Integer> selectPosList, OnItemClickListener listener) {
        this.locationList = locationList;
        this.context = context;
        this.listener = listener;
        this.selectPosList = selectPosList;
    }
}
