/*
 * Collects a pharmacy's reply to the request named by the "Id" intent extra and posts it to the
 * web service with the stored user's bearer token. The reply says whether delivery is offered and
 * gives the delivery and medicine costs, instructions and a delivery time. onCreate reads the Id
 * and token before initView routes every clickable view to the one onClick dispatcher. setExist
 * and setNotExist switch delivery_method between 2 and 1 and show or hide the delivery fields.
 * PharmacyResponse validates the form and hands it to PharmacyResponseWebService, whose success
 * dialog sets IsUpdate so that onBackPressed returns an "isUpdate" result to the caller.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Fragment.NewTimePickerFragment;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RespondRequestActivity extends AppCompatActivity  implements View.OnClickListener {
    ImageView back;
    Button btn_send;
    TextView text_exist, text_NotExist, DateTxt;
    EditText CostdeliveryEditText, CostmedicationEditText, instructionsEditText;
    /**
     * Set only after the server confirms the reply; it switches onBackPressed from a plain back to
     * finishing with a result.
     */
    boolean IsUpdate = false;
    /**
     * 2 means delivery is offered, so the delivery cost is required; 1 means it is not. Starting
     * at 2 keeps the cost required until setNotExist is chosen.
     */
    int delivery_method = 2;
    /**
     * -1 means no request id was passed; PharmacyResponse then never sends anything.
     */
    int Id = -1;
    String delivery_duration = "";
    private String userJson;
    private String token;
    MKLoader mkLoader;
    private Handler handler;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(this).changeStatusBarColorHome();
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_respond_request);
        FontManager.applyFont(RespondRequestActivity.this, findViewById(R.id.layout));
        // Falls back to -1 when the extra is absent.
        Id = getIntent().getIntExtra("Id", -1);
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Read once here; every request from this screen reuses this token.
        token = getUserToken();
        initView();

    }

    private void initView() {
        btn_send = findViewById(R.id.btn_send);
        text_exist = findViewById(R.id.text_exist);
        text_NotExist = findViewById(R.id.text_NotExist);
        CostdeliveryEditText = findViewById(R.id.CostdeliveryEditText);
        CostmedicationEditText = findViewById(R.id.CostmedicationEditText);
        instructionsEditText = findViewById(R.id.instructionsEditText);
        DateTxt = findViewById(R.id.DateTxt);
        back = findViewById(R.id.back);
        mkLoader = findViewById(R.id.mkLoader);
        // The method references and the plain this listeners below reach the same onClick
        // dispatcher.
        btn_send.setOnClickListener(this::onClick);
        back.setOnClickListener(this::onClick);
        text_exist.setOnClickListener(this);
        text_NotExist.setOnClickListener(this);
        DateTxt.setOnClickListener(this::onClick);

    }

    private String getUserToken() {
        userJson = AppPreferences.getString(getApplicationContext(), "userJson");
        // A stored value of "0" counts as no logged-in user and gives an empty token. Otherwise
        // the JSON is parsed into User and its access token is returned.
        return (!TextUtils.equals(userJson, "0")) ? new Gson().fromJson(userJson, User.class).getAccess_token() : "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.DateTxt:
                openTimePicker();
                break;

            case R.id.btn_send:
                PharmacyResponse();
                break;
            case R.id.text_exist:
                setExist();
                break;
            case R.id.text_NotExist:
                setNotExist();
                break;
        }
    }

    /**
     * Marks delivery as offered: it gives this option the selected style, sets method 2 and shows
     * the cost and time views, so validation requires the cost again.
     */
    private void setExist() {
        text_NotExist.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_exist.setTextColor(getResources().getColor(R.color.colorWhite));
        text_NotExist.setBackgroundResource(R.drawable.shape_btn_un_selected);
        text_exist.setBackgroundResource(R.drawable.shape_btn_selected);
        delivery_method = 2;
        CostdeliveryEditText.setVisibility(View.VISIBLE);
        DateTxt.setVisibility(View.VISIBLE);

    }

    /**
     * Marks delivery as not offered. It also clears delivery_duration and the cost text so that
     * hidden values are not kept.
     */
    private void setNotExist() {
        text_NotExist.setTextColor(getResources().getColor(R.color.colorWhite));
        text_exist.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_NotExist.setBackgroundResource(R.drawable.shape_btn_selected);
        text_exist.setBackgroundResource(R.drawable.shape_btn_un_selected);
        CostdeliveryEditText.setVisibility(View.GONE);
        DateTxt.setVisibility(View.GONE);
        delivery_duration = "";
        CostdeliveryEditText.setText("");
        delivery_method = 1;
    }

    private void PharmacyResponse() {
        String deliveryCostString = CostdeliveryEditText.getText().toString().trim();
        String medicineCostString = CostmedicationEditText.getText().toString().trim();
        String instructionsString = instructionsEditText.getText().toString().trim();
        // Re-read from the time view on every send, replacing any earlier value.
        delivery_duration = DateTxt.getText().toString().trim();

        // Fields are checked in order and only the first empty one is flagged. For example, with
        // method 1, an empty delivery cost, medicine "50" and instructions "x", the form passes to
        // the else branch.
        if (TextUtils.isEmpty(deliveryCostString) && delivery_method == 2) {
            CostdeliveryEditText.setError(getString(R.string.required_field));
            CostdeliveryEditText.requestFocus();
        } else if (TextUtils.isEmpty(medicineCostString)) {
            CostmedicationEditText.setError(getString(R.string.required_field));
            CostmedicationEditText.requestFocus();
        } else if (TextUtils.isEmpty(instructionsString)) {
            instructionsEditText.setError(getString(R.string.required_field));
            instructionsEditText.requestFocus();
        } else {
            // With no delivery, the time view is cleared and an empty delivery cost and time are
            // posted.
            if (delivery_method == 1) {
                DateTxt.setText("");
                deliveryCostString = "";
                delivery_duration = "";
            }

            // A validated form with Id -1 is dropped without any message.
            if (Id != -1) {
                PharmacyResponseWebService(Id, delivery_method, deliveryCostString, medicineCostString, instructionsString, delivery_duration);
            }

        }
    }

    /**
     * Shows the loader and enqueues the call asynchronously; both callbacks hide the loader again.
     */
    private void PharmacyResponseWebService(int Id, int delivery_method, String deliveryCostString, String medicineCostString, String instructionsString, String delivery_duration) {
        mkLoader.setVisibility(View.VISIBLE);
        String appLanguage = AppLanguage.getLanguage(getApplicationContext());

        // Arguments in order: request id, language, bearer header, accept string, delivery method
        // as text, delivery cost, medicine cost, instructions, delivery time and a fixed "2".
        RetrofitWebService
                .getService()
                .PharmacyResponseById(Id,
                        appLanguage,
                        "Bearer " + token,
                        "Accept: application/json",
                        delivery_method + "",
                        deliveryCostString,
                        medicineCostString,
                        instructionsString,
                        delivery_duration,
                         "2")
                .enqueue(new Callback<RootResponse>() {
                    @Override
                    public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                        Log.e("response", response.toString());
                        // Only HTTP 200 shows a dialog; any other code just hides the loader with
                        // no message.
                        if (response.code() == 200) {
                            // The text shown comes from the response body's status message, passed
                            // through ReadMessageArray.
                            String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialogNotCancel(RespondRequestActivity.this, getResources().getString(R.string.info),
                                    message, new InstallCallback() {
                                        @Override
                                        public void onStatusDone(String status) {
                                            // The flag must be set before onBackPressed so that
                                            // the screen finishes with a result instead of a plain
                                            // back.
                                            IsUpdate = true;
                                            onBackPressed();
                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });

                        }
                        // Runs for every response code, including non-200 ones.
                        mkLoader.setVisibility(View.GONE);

                    }

                    @Override
                    public void onFailure(Call<RootResponse> call, Throwable t) {
                        // A network failure is only logged; the user sees the loader disappear
                        // with no dialog.
                        Log.e("response", "" + t.getMessage());
                        mkLoader.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // After a successful send, the screen returns result code 200 with isUpdate=true so the
        // caller knows the request changed.
        if (IsUpdate) {
            Intent intent = new Intent();
            intent.putExtra("isUpdate", true);
            setResult(200, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens NewTimePickerFragment under the tag "timePicker".
     */
    public void openTimePicker() {
        new NewTimePickerFragment().show(getSupportFragmentManager(), "timePicker");
    }

}
