/*
 * Shows a pharmacy's reply to an order passed in as JSON under the "orderJson" intent extra, and
 * lets the user accept or cancel it. initView fills the cost, delivery and instruction fields and
 * stores the order id. Accept opens a confirm dialog that sends status 3, and cancel opens a
 * dialog whose returned text is sent as the reason along with status 4. On an HTTP 200 response
 * either request shows the server message in a dialog, and confirming that dialog returns result
 * code 201 with "isUpdate" true and a "value" of "confrim" or "cancel", then finishes. Both
 * requests take their bearer token from the user JSON read in onCreate.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import retrofit2.Call;
import retrofit2.Response;

public class PharmacyReplyByUserActivity extends AppCompatActivity implements  View.OnClickListener {

    TextView text_instructions, text_CostMedication, text_Connectivity, text_Connectivity_price,text_duration;
    LinearLayout layout_is_Connectivity;
    Button btn_accept, btn_cancel;
    MKLoader mkLoader;
    ImageView back;

    private Handler handler;
    private Gson gson;
    private String json;
    private String token;
    private String jsonInstall;

    /**
     * Stays -1 when no order could be parsed; CanceledOrderByUser opens its dialog only when the
     * id differs from -1.
     */
    int orderId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(this).changeStatusBarColorHome();
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_pharmacy_reply);
        FontManager.applyFont(this, findViewById(R.id.layout));
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The string "0" means no saved user; both web-service methods read the token through
        // getUserDetails, so they expect a saved user to exist.
        json = AppPreferences.getString(getApplicationContext(), "userJson");
        initView();
    }

    private void initView() {

        text_instructions = findViewById(R.id.text_instructions);
        text_CostMedication = findViewById(R.id.text_CostMedication);
        text_Connectivity = findViewById(R.id.text_Connectivity);
        text_Connectivity_price = findViewById(R.id.text_Connectivity_price);
        layout_is_Connectivity = findViewById(R.id.layout_is_Connectivity);
        text_duration = findViewById(R.id.text_duration);

        btn_accept = findViewById(R.id.btn_accept);
        btn_cancel = findViewById(R.id.btn_cancel);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        btn_accept.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        mkLoader = findViewById(R.id.mkLoader);

        // When the extra is missing, empty or the literal "null", nothing is filled in: the views
        // keep their layout defaults and orderId stays -1.
        if (getIntent() != null) {
            final String orderJson = getIntent().getStringExtra("orderJson");
            if (!TextUtils.equals("null", orderJson)  && !TextUtils.isEmpty(orderJson)) {
                final Order order = new Gson().fromJson(orderJson, Order.class);
                text_instructions.setText("" + order.getInstructions());

                // Delivery method "2" shows Yes together with the delivery cost row; any other
                // value shows No and hides that row.
                if (TextUtils.equals("2", order.getDelivery_method())) {
                    text_Connectivity.setText(getResources().getString(R.string.Yes));
                    layout_is_Connectivity.setVisibility(View.VISIBLE);
                    text_Connectivity_price.setText("" + order.getDelivery_cost());
                } else {
                    text_Connectivity.setText(getResources().getString(R.string.No));
                    layout_is_Connectivity.setVisibility(View.GONE);
                }
                text_CostMedication.setText("" + order.getPrice());

                orderId = order.getId();
                // Order state "3" is the same value that accepting sends as the new status; in
                // that state the accept button is hidden, otherwise it is shown.
                if (TextUtils.equals("3", order.getOrder_state())) {
                    btn_accept.setVisibility(View.GONE);
                } else {
                    btn_accept.setVisibility(View.VISIBLE);
                }
                text_duration.setText("" +order.getDelivery_duration());
            }
        }
    }

    /**
     * Returns the saved user's access token, or an empty string when the stored JSON is "0".
     */
    private String getUserToken() {
        return !TextUtils.equals(json, "0") ? new Gson().fromJson(json, User.class).getAccess_token() : "";

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_accept:
                ConfrimOrderByUser();
                break;
            case R.id.btn_cancel:
                CanceledOrderByUser();
                break;

            default:
                break;
        }
    }

    private User getUserDetails() {
        if (!TextUtils.equals(json, "0")) {
            return new Gson().fromJson(json, User.class);
        }
        return null;
    }

    private void CanceledOrderByUser() {

        if (orderId != -1) {
            OpenDialogCancelOrder();
        }
    }

    /**
     * The confirm dialog's onStatusDone sends status 3 for the stored orderId; its onError does
     * nothing, so dismissing the dialog leaves the screen unchanged.
     */
    private void ConfrimOrderByUser() {
        AppErrorsManager.showCustomConfrimOrderDialog(this, getResources().getString(R.string.info),
                        getResources().getString(R.string.confirm_order)
                , new InstallCallback() {
                    @Override
                    public void onStatusDone(String status) {
                        ComfrimOrderPharmacyByUserWebService(3, orderId);
                    }

                    @Override
                    public void onError(String err) {
                    }
                });

    }

    /**
     * The text the cancel dialog returns through onStatusDone is forwarded as the cancellation
     * reason, together with status 4.
     */
    private void OpenDialogCancelOrder() {
        AppErrorsManager.showCustomCancelDialog(this
                , new InstallCallback() {
                    @Override
                    public void onStatusDone(String status) {
                        ChangeStatusOrderByIdWebService(4, orderId, "" + status);
                    }

                    @Override
                    public void onError(String err) {
                    }
                });
    }

    /**
     * Sends the order id, language, bearer token, the literal "Accept: application/json" text, the
     * status as a string and the reason. On HTTP 200 it shows the server message in a dialog; for
     * any other code only the loader is hidden, and a network failure is only logged.
     */
    private void ChangeStatusOrderByIdWebService(final int status, int orderId, String reason) {

        mkLoader.setVisibility(View.VISIBLE);
        String apiLang = AppLanguage.getLanguage(getApplicationContext());
        String access_token = getUserDetails().getAccess_token();

        RetrofitWebService.getService().ChangeStatusOrderById(orderId, apiLang
                , "Bearer " + access_token,
                "Accept: application/json", "" + status,reason).
                enqueue(new retrofit2.Callback<RootResponse>() {
                    @Override
                    public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                        // Logs the whole response at error level, whatever its status code.
                        Log.e("response", response.toString());
                        if (response.code() == 200) {
                            String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialogNotCancel(PharmacyReplyByUserActivity.this,
                                    getResources().getString(R.string.info),
                                    message
                                    , new InstallCallback() {
                                        @Override
                                        public void onStatusDone(String status) {
                                            Intent intent = new Intent();
                                            intent.putExtra("isUpdate", true);
                                            intent.putExtra("value", "cancel");
                                            // Result code 201 plus the "isUpdate" and "value"
                                            // extras let the calling screen tell that the order
                                            // changed and whether it was cancelled or confirmed.
                                            setResult(201, intent);
                                            PharmacyReplyByUserActivity.this.finish();
                                        }

                                        @Override
                                        public void onError(String err) {
                                        }
                                    });

                        }
                        // Hides the loader after any received response, including codes other than
                        // 200.
                        mkLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<RootResponse> call, Throwable t) {
                        Log.e("response", "" + t.getMessage());
                        mkLoader.setVisibility(View.GONE);

                    }
                });
    }

    /**
     * Follows the same flow as ChangeStatusOrderByIdWebService, but this endpoint takes no Accept
     * text or reason, and closing the dialog returns "confrim" as the value.
     */
    private void ComfrimOrderPharmacyByUserWebService(final int status, int orderId) {

        mkLoader.setVisibility(View.VISIBLE);
        String apiLang = AppLanguage.getLanguage(getApplicationContext());
        String access_token = getUserDetails().getAccess_token();

        RetrofitWebService.getService().ComfrimOrderPharmacyByUser(orderId, apiLang
                , "Bearer " + access_token,
                "" +status
               ).
                enqueue(new retrofit2.Callback<RootResponse>() {
                    @Override
                    public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                        Log.e("response", response.toString());
                        if (response.code() == 200) {
                            // Reads the server message only on HTTP 200; the same message is then
                            // shown in a dialog that the user must confirm before the screen
                            // closes.
                            String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialogNotCancel(PharmacyReplyByUserActivity.this,
                                    getResources().getString(R.string.info),
                                    message
                                    , new InstallCallback() {
                                        @Override
                                        public void onStatusDone(String status) {
                                            Intent intent = new Intent();
                                            intent.putExtra("isUpdate", true);
                                            intent.putExtra("value", "confrim");
                                            setResult(201, intent);
                                            PharmacyReplyByUserActivity.this.finish();
                                        }

                                        @Override
                                        public void onError(String err) {
                                        }
                                    });

                        }
                        mkLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<RootResponse> call, Throwable t) {
                        // A network failure is only logged and the loader hidden, so the user
                        // stays on this screen with no dialog.
                        Log.e("response", "" + t.getMessage());
                        mkLoader.setVisibility(View.GONE);

                    }
                });
    }
}
