/*
 * Binds a list of ModelChatUser entries to RecyclerView rows that show the company name, and turns
 * a tap on a row into a launch of ChatAdminActivity for that entry. The adapter keeps the list
 * reference it was given, not a copy, so getItems and getItemCount see any change the caller makes
 * to it. Rows are inflated from item_all_chat, and each holder applies the app font once, when it
 * is created.
 */
package com.bellator.nr3akom.ChatKit;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.R;

import java.util.List;

public class AdapterAllChat extends RecyclerView.Adapter<AdapterAllChat.CustomViewHolder> {
    private Context mContext;

    private List<ModelChatUser> data;

    public AdapterAllChat(Context context, List<ModelChatUser> data) {
        this.data = data;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_all_chat, parent, false);
        return new CustomViewHolder(v);

    }

    private String typeChat = "privte";

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        typeChat = "privte";
        holder.textCompanyName.setText(data.get(position).getCompanyName());
        holder.linerChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.size() == 0) {

                } else {
                    OpenChatBox(data.get(position));

                }


            }
        });
    }

    /**
     * The user id is sent under both user_id and UserCompanyID. chatRoomId is the company id, a
     * hyphen and the user id, so company 7 and user 42 give "7-42".
     */
    private void OpenChatBox(ModelChatUser modelChatUser) {
        Intent intent = new Intent(mContext, ChatAdminActivity.class);
        intent.putExtra("user_id", modelChatUser.getUserId());
        intent.putExtra("CompanyID", modelChatUser.getCompanyId());
        intent.putExtra("companyName", modelChatUser.getCompanyName());
        intent.putExtra("UserCompanyID", modelChatUser.getUserId());
        intent.putExtra("chatRoomId", modelChatUser.getCompanyId() + "-" + modelChatUser.getUserId());

        mContext.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows no rows instead of throwing.
        return data != null ? data.size() : 0;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView textCompanyName;
        ImageView imageCompany;
        LinearLayout linerChat;
        ConstraintLayout row_view_room;

        public CustomViewHolder(View itemView) {
            super(itemView);
            textCompanyName = (TextView) itemView.findViewById(R.id.textCompanyName);
            imageCompany = (ImageView) itemView.findViewById(R.id.imageCompany);
            linerChat = (LinearLayout) itemView.findViewById(R.id.linerChat);
            row_view_room = (ConstraintLayout) itemView.findViewById(R.id.row_view_room);
            // The font is applied to the row root once per holder rather than on every bind,
            // because holders are reused.
            FontManager.applyFont(itemView.getContext(), row_view_room);
        }
    }

    public List<ModelChatUser> getItems() {
        return data;
    }
}
