/*
 * Lists doctors from a List<User>. Each doctor's specialization name is resolved against a list
 * parsed once in the constructor from the "install" preference JSON. onBindViewHolder fills the
 * text fields, loads the avatar with Glide from the server root plus the image path, colours the
 * gender strip, and sets two click targets, each routed through click with its own tag. The
 * "install" preference must already hold InstallClass JSON when the adapter is built.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

/**
 * Doctor rows: name, specialization, email, phone, avatar and a gender strip. A tap on the row
 * reports tag "view", a tap on the chat control tag "chat".
 */
public class RecyclerDectors extends RecyclerView.Adapter<RecyclerDectors.CustomViewDectors> {

    Context context;
    List<User> mylist;
    List<Specialization> specializationList;
    private OnItemClickTagListener listener;

    public RecyclerDectors(Context context, List<User> mylist, OnItemClickTagListener listener) {
        this.context = context;
        this.mylist = mylist;
        this.listener = listener;
        // Parsed once per adapter, so specializations saved after construction are seen only by a
        // new adapter.
        InstallClass installClass = new Gson().fromJson(AppPreferences.getString(context, "install"), InstallClass.class);
        specializationList = installClass.specialization;
    }

    public class CustomViewDectors extends RecyclerView.ViewHolder {

        TextView text_name;
        TextView text_email;
        TextView text_phone;
        ImageView avater;
        TextView text_details;
        LinearLayout layout_gender;
        LinearLayout chat_doctor_layout;

        public CustomViewDectors(final View itemView) {
            super(itemView);
            // The font is set once per holder, when the holder is created, using the adapter's
            // context.
            FontManager.applyFont(context, itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_email = (TextView) itemView.findViewById(R.id.text_email);
            text_phone = (TextView) itemView.findViewById(R.id.text_phone);
            avater = (ImageView) itemView.findViewById(R.id.avater);
            text_details = (TextView) itemView.findViewById(R.id.text_details);
            layout_gender = (LinearLayout) itemView.findViewById(R.id.layout_gender);
            chat_doctor_layout = (LinearLayout) itemView.findViewById(R.id.chat_doctor_layout);
        }
    }

    @Override
    public CustomViewDectors onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_dectors, parent, false);
        return new CustomViewDectors(view);
    }

    @Override
    public void onBindViewHolder(CustomViewDectors holder, final int position) {
        User doctor = mylist.get(position);

        holder.text_name.setText(doctor.getName());
        // Concatenating with "" makes a null email or mobile show as the text "null" instead of
        // throwing.
        holder.text_email.setText(doctor.getEmail() + "");
        holder.text_phone.setText(doctor.getMobile() + "");
        // Cleared first because holders are recycled. Otherwise a doctor with no matching
        // specialization would keep the previous row's text.
        holder.text_details.setText("");
        if (doctor.getDoctor() != null) {
            for (Specialization specialization : specializationList) {
                // The specialization id is turned into a string to compare with the doctor's
                // specialization_id, so 3 matches "3". The loop does not stop at a match, so with
                // duplicate ids the last entry wins. ar_name is shown whatever the app language.
                if (TextUtils.equals("" + specialization.id, doctor.getDoctor().getSpecialization_id())) {
                    holder.text_details.setText(specialization.ar_name);
                }
            }
        }
        // A null image clears the avatar, so a recycled holder never shows another doctor's photo.
        if (doctor.getImage() != null) {
            Glide.with(context).load(RetrofitWebService.getRoot() + doctor.getImage()).into(holder.avater);
        } else {
            holder.avater.setImageDrawable(null);
        }
        // A doctor's gender is sent as "0" for male and "1" for female (AddDectorFragment).
        if (TextUtils.equals("0", doctor.getGender())) {
            holder.layout_gender.setBackgroundResource(R.color.colorMale);
        } else {
            // Any value other than "0", null included, gets the female colour.
            holder.layout_gender.setBackgroundResource(R.color.colorFemile);
        }

        // The row and the chat control share one listener, and the tag string is how the caller
        // tells them apart. Both pass the position captured at bind time.
        holder.itemView.setOnClickListener(v -> click(v, position, "view"));
        holder.chat_doctor_layout.setOnClickListener(v -> click(v, position, "chat"));
    }

    /**
     * Checked exceptions from the listener are printed and dropped, so a failing handler changes
     * nothing in the list.
     */
    private void click(View v, int position, String tag) {
        try {
            listener.onItemClick(v, position, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mylist.size();
    }
}
