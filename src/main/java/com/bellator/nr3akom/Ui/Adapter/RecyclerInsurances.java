/*
 * Lists Insurance records as rows with a name, phone and website, coloring each row by whether the
 * insurance is marked selected. The holder finds its views once in its constructor and uses the
 * adapter's context to apply fonts. onBindViewHolder rereads the item's is_selected flag on every
 * bind, so changing that flag and notifying the adapter repaints the row. A tap on a row goes to
 * the OnItemClickListener with the row's position.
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
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerInsurances extends RecyclerView.Adapter<RecyclerInsurances.CustomViewDectors> {


    Context context;
    List<Insurance> mylist;

    public RecyclerInsurances(Context context, List<Insurance> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickListener listener;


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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_insurances, parent, false);

        CustomViewDectors viewHolder = new CustomViewDectors(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        Insurance insurance = mylist.get(position);
        holder.text_name.setText(insurance.getFinal_name());

        // Selected insurances are highlighted in green
        if (insurance.is_selected) {
            // Both branches set a color, so a row that was selected and is rebound after being
            // cleared goes back to the normal row color.
            holder.id_relative.setBackgroundColor(context.getResources().getColor(R.color.color_end_row_doctors_green));

        } else {
            holder.id_relative.setBackgroundColor(context.getResources().getColor(R.color.color_end_row_doctors));

        }
        // The empty-string prefix turns the phone and website into text, and a null value prints
        // as the word null.
        holder.text_phone.setText("" + insurance.getPhone());
        holder.text_website.setText("" + insurance.website);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is fixed when the row is bound. Checked exceptions from the
                    // listener are printed and not passed on.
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
