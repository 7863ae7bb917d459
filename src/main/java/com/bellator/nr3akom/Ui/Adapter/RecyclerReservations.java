/*
 * Binds Order objects to reservation rows showing a name, a start time and a colored status label,
 * and passes each row tap to an OnItemClickListener along with the row position. On every bind the
 * signed-in user is parsed from the "userJson" preference, and that user's type picks whether the
 * facility name or the ordering user's name is shown. The label text and color come from the
 * order's status string. For status "1" they also depend on the service section's service_id and
 * the order_state string. The list passed to the constructor is stored as given, so later changes
 * to it appear only after the adapter is notified.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppPreferences;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerReservations  extends RecyclerView.Adapter<RecyclerReservations.CustomView>  {

    private OnItemClickListener listener;
    Context context;
    List<Order> mylist;

    /**
     * Parses the stored "userJson" preference with Gson on each call; a stored value of "0" means
     * no user and gives null.
     */
    private User getUser() {
        String userJson = AppPreferences.getString(context, "userJson");

        if (!TextUtils.equals(userJson, "0")) {
            Gson gson = new Gson();
            User user = gson.fromJson(userJson, User.class);
            return user;
        }else{
            return null;
        }
    }

    /**
     * Keeps the caller's list, context and listener; the context is used for fonts, string and
     * color lookups, and the current-user preference.
     */
    public RecyclerReservations(Context context, List<Order> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;

    }
    /**
     * Fonts from FontManager are applied to the whole inflated row first; only the three text
     * views are looked up.
     */
    public class CustomView extends RecyclerView.ViewHolder {
        TextView text_name;
        TextView text_time;
        TextView text_order_state;
        RelativeLayout row_layout;
        ImageView row_image;

        public CustomView(View view) {
            super(view);
            FontManager.applyFont(context, view);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            text_order_state = (TextView) itemView.findViewById(R.id.text_order_state);
        }
    }
    @Override
    public CustomView onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_reservations, parent, false);
        return new CustomView(v);
    }

    @Override
    public void onBindViewHolder(CustomView holder, final int  position) {
        final Order order = mylist.get(position);
        // The name set here is overwritten below by the user-type branch, which decides the final
        // text.
        holder.text_name.setText(order.getFacility().getName() + "");
        // A null start time shows the localized "undefined" string instead.
        if (order.getOrder_time_from() !=null){
            holder.text_time.setText(order.getOrder_time_from() + "");
        }else {
            holder.text_time.setText(context.getResources().getString(R.string.undefined) + "");
        }
        // A user of type 3 sees the facility name; any other type sees the name of the user who
        // placed the order.
        if (getUser().getType() == 3) {
            holder.text_name.setText(order.getFacility().getName());
        }else {
            holder.text_name.setText(order.getUser().getName());
        }

        // equals is called on the status itself, so a status of "1" is checked before the
        // null-tolerant TextUtils.equals checks in the else branch.
        if (order.getStatus().equals("1")) {
            // Service id 6 has three sub-states read from order_state: "1", "2" and "3". Any other
            // order_state value sets no label text or color here.
            if (order.getServiceSection().service_id == 6) {
                if (TextUtils.equals(order.getOrder_state(), "1")) {// pharmacy not response (wating pharmacy)
                    holder.text_order_state.setText(context.getResources().getString(R.string.Waitingpharmacyresponse) + "");
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.color_orange));
                } else if (TextUtils.equals(order.getOrder_state(), "2")) {// wating user Accept

                    holder.text_order_state.setText(context.getResources().getString(R.string.Waitinguseracceptance) + "");
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.cornflower_blue_two_dark));
                } else if (TextUtils.equals(order.getOrder_state(), "3")) {// comfirm by user

                    holder.text_order_state.setText(context.getResources().getString(R.string.confirmedbyuser) + "");
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.dark_mint));
                }
            }else{

                holder.text_order_state.setText(context.getResources().getString(R.string.state_order_1) + "");
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.dark_mint));
            }

        } else {
            // The "0" check stands apart from the "2"/"4"/"3" chain, but the values differ, so at
            // most one branch matches. A status outside 0–4 sets nothing.
            if (TextUtils.equals(order.getStatus(), "0")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.NewRequests) + "");
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.cornflower_blue_two_24));
            }

            if (TextUtils.equals(order.getStatus(), "2")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.closedByFacility) + "");
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.color_orange));
            } else if (TextUtils.equals(order.getStatus(), "4")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.canceldByUser) + "");
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.cornflower_blue_two_dark));
            } else if (TextUtils.equals(order.getStatus(), "3")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.rejectByFacitiy) + "");
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
            }

        }

        // The listener receives the position captured at bind time. Its checked JSON and file
        // exceptions are printed and not rethrown.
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
     * Each position gets its own view type, so a recycled holder is reused only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
