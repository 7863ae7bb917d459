/*
 * Lets a signed-in user change their password. onCreateView inflates the form, sets the title on
 * whichever of the three known host activities holds it, loads the stored user JSON and install
 * data from preferences, and wires the submit button. A click runs ChangePassword, which
 * checks the three fields in order and, only when the new and repeated passwords match, hands them
 * to ChangePasswordWebService. That method sends the request asynchronously with a bearer header
 * built from the stored access token, shows an MKLoader while it waits, and shows the server's
 * status message in a dialog. The json field must be loaded in onCreateView before any click,
 * because getUserToken reads it.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

    Button btn_add;

    EditText old_passwordEditText, new_passwordEditText, re_passwordEditText;

    private String json, token;
    private Gson gson;
    InstallClass installClass;
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;
    MKLoader mkLoader;
    private Handler handler;
    private String jsonInstall;
    String StingspecializationList = "";
    int specialization_id = -1;

    /**
     * Returns the access token of the user stored as JSON in preferences. A stored value of
     * exactly "0" is not parsed and yields an empty string, so the header built from it becomes
     * "Bearer " with nothing after it.
     */
    private String getUserToken() {
        if (TextUtils.equals(json, "0")) {
            return "";
        } else {
            User user = new Gson().fromJson(json, User.class);
            return user.getAccess_token();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new ChangePasswordFragment());
        Log.e("nameFragment", "" + getActivity().getClass().getSimpleName());

        // The host is matched by its simple class name, so each of the three listed activities
        // gets the title and drawer indicator. Any other host is left as it is, and a renamed
        // activity class would fall through without error.
        String ActivityName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", ActivityName)) {
            ((HomeCompanyActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.Change_password));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", ActivityName)) {
            ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.Change_password));
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", ActivityName)) {
            ((MainDoctorActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.Change_password));
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        handler = new Handler(Looper.getMainLooper());

        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        installClass = new InstallClass();
        jsonInstall = AppPreferences.getString(getActivity(), "install");
        // installClass.specialization is read on the next line, so install data must already be
        // stored in preferences. The instance created just above is replaced by the parsed one.
        installClass = gson.fromJson(jsonInstall, InstallClass.class);
        StingspecializationList = gson.toJson(installClass.specialization);
        init(view);
        // The swipe-to-refresh layout belongs to the host activity, not to this fragment's view.
        // It is disabled so that a pull gesture on the form starts no refresh.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
        return view;
    }

    public void init(View view) {
        btn_add = (Button) view.findViewById(R.id.btn_add);
        old_passwordEditText = view.findViewById(R.id.old_passwordEditText);
        new_passwordEditText = view.findViewById(R.id.new_passwordEditText);
        re_passwordEditText = view.findViewById(R.id.re_passwordEditText);
        mkLoader = view.findViewById(R.id.mkLoader);


        btn_add.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                ChangePassword();
                break;


        }
    }

    /**
     * Trims all three inputs first, so a field of only spaces counts as empty. Fields are checked
     * in the order old, new, repeated; the first empty one gets the required-field error and the
     * focus, and nothing is sent. When all are filled, the new and repeated values must match
     * exactly (the comparison is case-sensitive) before the request goes out; otherwise a mismatch
     * dialog is shown.
     */
    private void ChangePassword() {
        String old_password, new_password, re_password;
        old_password = old_passwordEditText.getText().toString().trim();
        new_password = new_passwordEditText.getText().toString().trim();
        re_password = re_passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(old_password)) {
            old_passwordEditText.setError(getString(R.string.required_field));
            old_passwordEditText.requestFocus();
        } else if (TextUtils.isEmpty(new_password)) {
            new_passwordEditText.setError(getString(R.string.required_field));
            new_passwordEditText.requestFocus();
        } else if (TextUtils.isEmpty(re_password)) {
            re_passwordEditText.setError(getString(R.string.required_field));
            re_passwordEditText.requestFocus();
        } else {
            if (TextUtils.equals(new_password, re_password)) {
                ChangePasswordWebService(old_password, new_password, re_password);
            } else {
                AppErrorsManager.showErrorDialog(getActivity(), getResources().getString(R.string.Twopasswordsdonotmatch));
            }
        }


    }


    /**
     * The loader is shown before the call and hidden in both callbacks, so every request that
     * finishes while the form is shown clears it. The request carries the app language, the bearer
     * header and all three passwords.
     */
    private void ChangePasswordWebService(String old_password, String new_password, String re_password) {
        mkLoader.setVisibility(View.VISIBLE);
        token = getUserToken();
        String lang = AppLanguage.getLanguage(getActivity());
        String bearerToken = "Bearer " + token;
        Call<RootResponse> call = RetrofitWebService.getService().ChangePassword(lang, bearerToken, "Accept: application/json", old_password, new_password, re_password);
        call.enqueue(new Callback<RootResponse>() {
            @Override
            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                if (!isAdded()) return;
                Log.e("response", response.toString());
                // Only a 200 response is read; any other code just hides the loader and shows no
                // dialog. The status string picks the dialog title: "success" gets the info title,
                // while "error" and "fail" both get the error title. Any other status shows
                // nothing.
                if (response.code() == 200) {
                    String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), msg);
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                    }
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<RootResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("response", call.toString());
                mkLoader.setVisibility(View.GONE);
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());

            }
        });
    }

}
