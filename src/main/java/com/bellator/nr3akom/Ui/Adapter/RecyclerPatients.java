/*
 * Lists patients, given as User objects, with name, email, mobile number, a gender strip colored
 * for male or female, and an image that Glide loads from the web service root plus the image path.
 * Each new holder also reads the install JSON from AppPreferences, parses it with Gson and stores
 * its specialization list in the adapter's specializationList. That list is replaced each time a
 * holder is created. No click handler is set here, so the OnItemClickTagListener passed in is only
 * stored.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.Specialization;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.util.ArrayList;
import java.util.List;

public class RecyclerPatients extends RecyclerView.Adapter<RecyclerPatients.CustomViewDectors> {


    Context context;
    List<User> mylist;
    List<Specialization> specializationList = new ArrayList<>();

    public RecyclerPatients(Context context, List<User> mylist, OnItemClickTagListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
    }

    private OnItemClickTagListener listener;


    public class CustomViewDectors extends RecyclerView.ViewHolder {

        RelativeLayout row_layout;
        TextView text_name;
        TextView text_email;
        TextView text_phone;
        ImageView avater;
        TextView text_details;
        LinearLayout layout_gender;
        LinearLayout chat_doctor_layout;


        public CustomViewDectors(final View itemView) {
            super(itemView);
            FontManager.applyFont(context, itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_email = (TextView) itemView.findViewById(R.id.text_email);
            text_phone = (TextView) itemView.findViewById(R.id.text_phone);
            avater = (ImageView) itemView.findViewById(R.id.avater);
            text_details = (TextView) itemView.findViewById(R.id.text_details);
            layout_gender = (LinearLayout) itemView.findViewById(R.id.layout_gender);
            chat_doctor_layout = itemView.findViewById(R.id.chat_doctor_layout);
            // The new InstallClass is replaced straight away by the Gson result. Because the
            // holder is an inner class, it writes the adapter's specializationList field, so the
            // last holder built decides what that list holds.
            InstallClass installClass = new InstallClass();
            String json = AppPreferences.getString(itemView.getContext(), "install");
            Gson gson = new Gson();
            installClass = gson.fromJson(json, InstallClass.class);
            specializationList = installClass.specialization;

        }

    }


    @Override
    public CustomViewDectors onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_patients, parent, false);

        CustomViewDectors viewHolder = new CustomViewDectors(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        User patient = mylist.get(position);

        holder.text_name.setText(patient.getName());
        // The URL is logged before the null check, so a missing image logs the root followed by
        // null.
        Log.e("image", RetrofitWebService.getRoot() + patient.getImage());

        // With no image path, no load is started and the avatar keeps whatever it already shows.
        if (patient.getImage() != null)
            Glide.with(context).load(RetrofitWebService.getRoot() + patient.getImage()).into(holder.avater);

        // Appending an empty string makes a null email or mobile show as the text null.
        holder.text_email.setText(patient.getEmail() + "");
        holder.text_phone.setText(patient.getMobile() + "");
        // Only an exact lowercase m picks the male color; any other value, including null, picks
        // the female color.
        if (TextUtils.equals("m", patient.getGender())) {
            holder.layout_gender.setBackgroundResource(R.color.colorMale);

        } else {
            holder.layout_gender.setBackgroundResource(R.color.colorFemile);
        }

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
