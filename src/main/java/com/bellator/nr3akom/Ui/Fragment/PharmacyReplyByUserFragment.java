/*
 * Shows a pharmacy's reply to a user's order. The order arrives as a JSON string under the
 * "orderJson" argument and is parsed with Gson. Its instructions, medication price, delivery
 * choice and delivery cost fill read-only text views. onCreateView prepares helpers and adjusts
 * the host activity's drawer and title, then calls init. init binds the views, fills them and
 * turns off the host activity's pull-to-refresh.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.manager.AppPreferences;
import com.tuyenmonkey.mkloader.MKLoader;

public class PharmacyReplyByUserFragment extends Fragment implements View.OnClickListener {
    private Handler handler;
    private Gson gson;
    private String json;

    TextView text_instructions, text_CostMedication, text_Connectivity, text_Connectivity_price;
    LinearLayout layout_is_Connectivity;
    MKLoader mkLoader;


    private String token;

    private String jsonInstall;

    public PharmacyReplyByUserFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_reply_user, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new PharmacyReplyByUserFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The stored user JSON; getUserToken treats the string "0" as no saved user.
        json = AppPreferences.getString(getActivity(), "userJson");

        // The host is matched by its simple class name, so any other activity class skips the
        // drawer and title changes. Only MainUserActivity also gets an action bar title.
        String activityName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", activityName)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", activityName)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((MainUserActivity)getActivity()).setActionBarTitle(""+getResources().getString(R.string.RespondRequest));

        } else if (TextUtils.equals("MainDoctorActivity", activityName)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        init(view);
        return view;
    }

    //--get user token from user json
    private String getUserToken() {
        // Parses the stored user and returns its access token; when the stored value is "0" it
        // returns an empty string instead.
        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            return user.getAccess_token();
        } else {
            return "";
        }
    }

    public void init(View view) {
        text_instructions = (TextView) view.findViewById(R.id.text_instructions);
        text_CostMedication = (TextView) view.findViewById(R.id.text_CostMedication);
        text_Connectivity = (TextView) view.findViewById(R.id.text_Connectivity);
        text_Connectivity_price = (TextView) view.findViewById(R.id.text_Connectivity_price);
        layout_is_Connectivity = (LinearLayout) view.findViewById(R.id.layout_is_Connectivity);

        mkLoader = (MKLoader) view.findViewById(R.id.mkLoader);

        if (getArguments() != null) {
            String orderJson = getArguments().getString("orderJson");

            // When the argument is missing, empty or the literal text "null", the views are not
            // filled and keep the layout's texts.
            if (!TextUtils.equals("null", orderJson) && !TextUtils.isEmpty(orderJson)) {
                Order order = new Gson().fromJson(orderJson, Order.class);
                // Concatenating with "" means a null instructions value shows as the text "null".
                text_instructions.setText(""+order.getInstructions());

                // delivery method "1" means the order needs delivery
                if (TextUtils.equals("1", order.getDelivery_method())) {
                    text_Connectivity.setText(getResources().getString(R.string.Yes));
                    // The delivery row is only made visible in this branch; otherwise it keeps the
                    // visibility the layout gives it.
                    layout_is_Connectivity.setVisibility(View.VISIBLE);
                    text_Connectivity_price.setText("" + order.getDelivery_cost());
                } else {
                    text_Connectivity.setText(getResources().getString(R.string.No));

                }
                text_CostMedication.setText(""+order.getPrice());
            }
        }
        // The refresh layout is looked up in the host activity, not in this fragment's view, so
        // the activity layout must contain it or the next call throws a NullPointerException.
        // Disabling it stops the shared pull-to-refresh gesture while this screen is shown.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

}
