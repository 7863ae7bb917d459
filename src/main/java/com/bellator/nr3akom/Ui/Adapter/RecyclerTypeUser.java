/*
 * Shows TypeUser rows as bordered choices with a select/unselect icon and passes taps, with their
 * position, to an OnItemClickListener. Highlighting is decided in two passes on each bind. First
 * each item's own getIndexSelect is compared with its position. Then, if the public selectPosition
 * has been set to zero or more, it replaces that result for every row. The caller sets
 * selectPosition on a tap and refreshes the list to move the highlight.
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
import com.bellator.nr3akom.Model.TypeUser;
import com.bellator.nr3akom.R;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerTypeUser extends RecyclerView.Adapter<RecyclerTypeUser.CustomViewTypeUset> {

    private OnItemClickListener listener;
    Context context;
    List<TypeUser> mylist;
    /**
     * -1 turns off the override, so only the items' own indexSelect values decide the highlight.
     */
    public int selectPosition = -1;

    public RecyclerTypeUser(Context context, List<TypeUser> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }
    public class CustomViewTypeUset extends RecyclerView.ViewHolder {
        TextView row_Type_name;
        RelativeLayout row_user_type_layout;
        ImageView row_typeUser_image;

        public CustomViewTypeUset(View view) {
            super(view);
            FontManager.applyFont(context, view);
            row_Type_name = (TextView) itemView.findViewById(R.id.row_type_name);
            row_user_type_layout = (RelativeLayout) itemView.findViewById(R.id.row_user_type_layout);
            row_typeUser_image = (ImageView) itemView.findViewById(R.id.row_typeUser_image);
        }
    }
    @Override
    public CustomViewTypeUset onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_typeuser, parent, false);
        return new CustomViewTypeUset(v);
    }

    @Override
    public void onBindViewHolder(CustomViewTypeUset holder, final int  position) {
        holder.row_Type_name.setText(mylist.get(position).getName() + "");

        // An item is highlighted when its stored index equals its own position. For example, the
        // item at position 2 with indexSelect 2 gets the blue border and the select icon.
        if (position == mylist.get(position).getIndexSelect()){
            holder.row_user_type_layout.setBackgroundResource(R.drawable.shape_border_blue);
            holder.row_typeUser_image.setImageResource(R.drawable.ic_select);
        }else {
            holder.row_user_type_layout.setBackgroundResource(R.drawable.shape_border_grey);
            holder.row_typeUser_image.setImageResource(R.drawable.ic_un_select);
        }


        // With selectPosition at 1, row 1 turns blue and every other row turns grey, whatever the
        // first pass chose.
        if (selectPosition >= 0)
            if ( position == selectPosition){
                holder.row_user_type_layout.setBackgroundResource(R.drawable.shape_border_blue);
                holder.row_typeUser_image.setImageResource(R.drawable.ic_select);
            }else{
                holder.row_user_type_layout.setBackgroundResource(R.drawable.shape_border_grey);
                holder.row_typeUser_image.setImageResource(R.drawable.ic_un_select);
            }



        // Reports the bound position; checked exceptions thrown by the listener are printed and
        // dropped.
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
     * One view type per position keeps each holder tied to a single row index.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }



}
