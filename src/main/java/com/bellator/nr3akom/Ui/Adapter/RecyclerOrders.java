/*
 * Lists orders as rows showing the section and service names, a counterpart name and image, an
 * optional date and a colored state label. Each bind reads the saved user from AppPreferences
 * through getUser. The user's type decides whether the row shows the facility or the ordering
 * user. The label's text and color come from the order's status and, for status "1" with
 * service_id 6, from its order_state. A tap on a row reports its position to the
 * OnItemClickListener passed to the constructor.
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

public class RecyclerOrders extends RecyclerView.Adapter<RecyclerOrders.CustomViewDectors> {


    Context context;
    List<Order> mylist;

    public RecyclerOrders(Context context, List<Order> mylist, OnItemClickListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickListener listener;


    public class CustomViewDectors extends RecyclerView.ViewHolder {

        TextView text_name;
        RelativeLayout id_relative;
        ImageView avater;
        TextView text_date;
        TextView text_service;
        TextView text_order_state;
        ImageView image_date;


        public CustomViewDectors(final View itemView) {
            super(itemView);
            FontManager.applyFont(context, itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            id_relative = (RelativeLayout) itemView.findViewById(R.id.id_relative);
            avater = (ImageView) itemView.findViewById(R.id.avater);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            text_service = (TextView) itemView.findViewById(R.id.text_service);
            text_order_state = (TextView) itemView.findViewById(R.id.text_order_state);
            image_date = (ImageView) itemView.findViewById(R.id.image_date);
        }

    }


    @Override
    public CustomViewDectors onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_orders, parent, false);

        CustomViewDectors viewHolder = new CustomViewDectors(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        Order order = mylist.get(position);
        ServiceSections section = order.getServiceSection();
        Services service = section.service;

        // The label joins the two final names with a slash, so section name A and service name B
        // show as "A / B".
        holder.text_service.setText(section.final_name + " / " + service.final_name);

        // Users of type 3 see the facility, everyone else sees the ordering user
        if (getUser().getType() == 3) {
            // Glide shows ic_avatar_dector when the image request fails, both for the facility
            // logo here and for the user image in the other branch.
            Glide.with(context).load(RetrofitWebService.getRoot() + order.getFacility().getLogo()).error(R.drawable.ic_avatar_dector).into(holder.avater);
            holder.text_name.setText(order.getFacility().getName());
        } else {
            holder.text_name.setText(order.getUser().getName());
            Glide.with(context).load(RetrofitWebService.getRoot() + order.getUser().getImage()).error(R.drawable.ic_avatar_dector).into(holder.avater);

        }

        // Prefixing an empty string turns a null date into the text null. One comparison therefore
        // hides the date and its icon both when the date is null and when it is the literal string
        // null.
        if (!TextUtils.equals("null", "" + order.getOrder_date())) {
            holder.image_date.setVisibility(View.VISIBLE);
            holder.text_date.setVisibility(View.VISIBLE);
            holder.text_date.setText("" + order.getOrder_date());
        } else {
            holder.image_date.setVisibility(View.GONE);
            holder.text_date.setVisibility(View.GONE);
        }

        // Status "1" only gets a label for service_id 6. There, order_state 1, 2 and 3 map to
        // waiting for the pharmacy, waiting for the user and confirmed by the user, each with its
        // own color. Any other state sets nothing.
        if (order.getStatus().equals("1")) {
            if (order.getServiceSection().service_id == 6) {
                if (TextUtils.equals(order.getOrder_state(), "1")) {
                    holder.text_order_state.setText(context.getResources().getString(R.string.Waitingpharmacyresponse));
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.color_orange));

                } else if (TextUtils.equals(order.getOrder_state(), "2")) {
                    holder.text_order_state.setText(context.getResources().getString(R.string.Waitinguseracceptance));
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.cornflower_blue_two_dark));

                } else if (TextUtils.equals(order.getOrder_state(), "3")) {
                    holder.text_order_state.setText(context.getResources().getString(R.string.confirmedbyuser));
                    holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.dark_mint));

                }
            }
        } else {
            // For other statuses, 2 maps to closed by the facility, 4 to cancelled by the user and
            // 3 to rejected by the facility. Any other value leaves the label as it was.
            if (TextUtils.equals(order.getStatus(), "2")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.closedByFacility));
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.color_orange));

            } else if (TextUtils.equals(order.getStatus(), "4")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.canceldByUser));
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.cornflower_blue_two_dark));

            } else if (TextUtils.equals(order.getStatus(), "3")) {
                holder.text_order_state.setText(context.getResources().getString(R.string.rejectByFacitiy));
                holder.text_order_state.setBackgroundColor(context.getResources().getColor(R.color.colorRed));

            }
        }

        // The position reported is the one captured at bind time. Checked exceptions from the
        // listener are printed and not rethrown.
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

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    // Returns the stored user, or null when none is saved ("0")
    private User getUser() {
        // The preference is read on every call, so the user is parsed once per bound row and
        // reflects any user saved since the previous bind.
        String userJson = AppPreferences.getString(context, "userJson");

        // Only the sentinel "0" counts as no user; any other stored string is parsed by Gson into
        // a User.
        if (!TextUtils.equals(userJson, "0")) {
            Gson gson = new Gson();
            return gson.fromJson(userJson, User.class);
        } else {
            return null;
        }
    }


}
