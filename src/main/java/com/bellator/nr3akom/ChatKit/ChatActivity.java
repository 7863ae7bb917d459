package com.bellator.nr3akom.ChatKit;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * The chat screen of an order's room: the same screen as ChatAdminActivity, whose static player, voice
 * cache and current session the voice rows reach through this class. It keeps no room-index entries and
 * tells the other side of the order as type "1" with the order id.
 */
public class ChatActivity extends ChatAdminActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A doctor's message goes to the patient (user_id), as a facility's does.
        getIntent().putExtra("UserCompanyID", getIntent().getStringExtra("user_id"));
        super.onCreate(savedInstanceState);
    }

    @Override
    boolean writesRoomIndex() {
        return false;
    }

    /**
     * The facility or doctor tells the patient; the patient tells the facility's user, and the doctor when
     * there is one.
     */
    @Override
    void SendNotfication(String tDoctorId, String msg, String SessionId, String type) {
        if (typeUser != 3) {
            super.SendNotfication(tDoctorId, msg, SessionId, "1");
        } else {
            super.SendNotfication(getIntent().getStringExtra("CompanyUserId"), msg, SessionId, "1");
            if (!"0".equals(getIntent().getStringExtra("DoctorId"))) {
                super.SendNotfication(getIntent().getStringExtra("DoctorId"), msg, SessionId, "1");
            }
        }
    }
}
