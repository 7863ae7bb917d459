/*
 * Collects a username, email, mobile number and password, checks them one at a time, and posts a
 * User to the registration endpoint through Retrofit. The Firebase instance-id token is fetched
 * asynchronously in onCreate and kept in newToken, which register() reads only when the button is
 * tapped. On a "success" status, the returned user is stored as JSON in preferences under
 * "userJson" and SwitchTypeUser routes onward by user type. On "error" or "fail", the server's
 * message is shown in a dialog. The progress bar is shown before the request and hidden in both
 * Retrofit callbacks.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.bellator.nr3akom.Data.SwitchTypeUser;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.ConnectionManager;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView img_gree;
    TextView text_gree;
    Button btn_next;
    EditText edit_username, edit_email, edit_mobile, edit_password;
    /**
     * A value of 0 blocks registration in register(); init() replaces the initial 0 with the
     * "typeUser" intent extra, or 3 when that extra is absent.
     */
    int typeUser = 0;
    private ProgressBar progressbar;

    List<User> users = new ArrayList<>();
    /**
     * Stays "" until the Firebase success listener fills it, so a tap before that callback sends
     * the initial value.
     */
    String newToken = "";

    ConnectionManager connectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarColor statusBarColor = new StatusBarColor(RegisterActivity.this);
        statusBarColor.changeStatusBarFullScreen();

        setContentView(R.layout.activity_register);
        FontManager.applyFont(RegisterActivity.this, findViewById(R.id.layout));
        connectionManager = new ConnectionManager(RegisterActivity.this);

        // Firebase is initialized before FirebaseInstanceId.getInstance() is used. Passing the
        // activity to addOnSuccessListener ties the listener to this activity's lifecycle, so it
        // is removed when the activity stops.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(RegisterActivity.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                newToken = instanceIdResult.getToken();
                Log.e("newToken", newToken);
            }
        });

        // Runs after setContentView, because every findViewById in init() needs the inflated
        // layout.
        init();
    }

    private void init() {
        img_gree = (ImageView) findViewById(R.id.img_gree);
        text_gree = (TextView) findViewById(R.id.text_gree);
        btn_next = (Button) findViewById(R.id.btn_next);
        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_mobile = (EditText) findViewById(R.id.edit_mobile);
        edit_password = (EditText) findViewById(R.id.edit_password);

        progressbar = findViewById(R.id.progressbar);
        // SRC_IN keeps the spinner drawable's shape and replaces its colour with white.
        progressbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        img_gree.setOnClickListener(RegisterActivity.this);
        btn_next.setOnClickListener(RegisterActivity.this);
        text_gree.setOnClickListener(RegisterActivity.this);

        // With no "typeUser" extra the default 3 is used, so the typeUser == 0 check in register()
        // fails only when a caller explicitly passes 0.
        typeUser = getIntent().getIntExtra("typeUser", 3);
        Log.e("typeUser", "2   #" + typeUser);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_gree:
                SetGreePolicy();
                break;

            case R.id.text_gree:
                SetGreePolicy();
                break;

            case R.id.btn_next:
                register();
                break;
        }
    }

    /**
     * The agreement state lives in img_gree's tag as "0" or "1", and the icon is swapped to match;
     * register() reads the same tag. The tag must already hold a string before the first tap,
     * because getTag() is dereferenced directly.
     */
    private void SetGreePolicy() {
        if (img_gree.getTag().equals("0")) {
            img_gree.setTag("1");
            img_gree.setImageResource(R.drawable.ic_select);
        } else {
            img_gree.setTag("0");
            img_gree.setImageResource(R.drawable.ic_un_select);
        }
    }

    /**
     * Checks the fields in the same order they appear on screen and stops at the first failure, so
     * only one field shows an error at a time. Nothing is sent until SetGreePolicy has set the
     * agreement tag to "1".
     */
    private void register() {
        // Trimming makes whitespace-only input count as empty, and it also strips leading and
        // trailing spaces from the password before sending.
        String email = edit_email.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        String mobile = edit_mobile.getText().toString().trim();
        String username = edit_username.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            edit_username.setError(getString(R.string.required_field));
            edit_username.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            edit_email.setError(getString(R.string.required_field));
            edit_email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edit_email.setError(getString(R.string.error_invalid_email));
            edit_email.requestFocus();
        } else if (TextUtils.isEmpty(mobile)) {
            edit_mobile.setError(getString(R.string.required_field));
            edit_mobile.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            edit_password.setError(getString(R.string.required_field));
            edit_password.requestFocus();
        } else if (img_gree.getTag().equals("0")) {
            AppErrorsManager.showErrorDialog(RegisterActivity.this
                    , getResources().getString(R.string.pleaseAgreeTerms));
        } else if (typeUser == 0) {
            AppErrorsManager.showErrorDialog(RegisterActivity.this
                    , getResources().getString(R.string.pleaseSelectTypeUserFirst));
        } else {

            progressbar.setVisibility(View.VISIBLE);

            String lang = AppLanguage.getLanguage(getApplicationContext());

            // The token argument is whatever newToken holds at tap time; concatenating with ""
            // turns it into a plain string.
            User user = new User(username, email, mobile, typeUser, "test_token"
                    , "android", password, "" + newToken, "android");

            // enqueue runs the call off the main thread, and Retrofit on Android delivers the
            // callbacks on the main thread, so they can touch views directly.
            RetrofitWebService.getService()
                    .createRegistration(lang, user)
                    .enqueue(new Callback<LoginResponse>() {
                        @Override
                        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                            Log.i("usertoken", "getName" + response.toString());
                            // Only HTTP 200 bodies are read; any other code just hides the
                            // progress bar below and shows no message.
                            if (response.code() == 200) {

                                Log.i("usertoken", "getStatus" + response.body().getStatus().getStatus());
                                if ("success".equals(response.body().getStatus().getStatus())) {
                                    User currentUser = new User();
                                    currentUser = response.body().getUser();

                                    Gson gson = new Gson();

                                    String userstring = gson.toJson(currentUser);
                                    AppPreferences.saveString(RegisterActivity.this, "userJson", userstring);
                                    if (!userstring.isEmpty()) {
                                        // These presence flags, plus the user's type, are
                                        // everything SwitchTypeUser receives to choose the next
                                        // screen.
                                        boolean hasFacility = (currentUser.getFacility() != null) ? true : false;
                                        boolean hasNormalUser = (currentUser.getNormalUser() != null) ? true : false;
                                        // send type user for next step
                                        new SwitchTypeUser(RegisterActivity.this)
                                                .GoToActivityByType(currentUser.getType()
                                                        , hasFacility, hasNormalUser);
                                    }

                                } else if ("error".equals(response.body().getStatus().getStatus())) {
                                    // "error" and "fail" are handled identically: the status
                                    // message is flattened by ReadMessageArray and shown under a
                                    // generic error title.
                                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                                    AppErrorsManager.showCustomErrorDialog(RegisterActivity.this, getResources().getString(R.string.error), message);
                                } else if ("fail".equals(response.body().getStatus().getStatus())) {
                                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                                    AppErrorsManager.showCustomErrorDialog(RegisterActivity.this, getResources().getString(R.string.error), message);
                                }

                            }
                            // Reached for every HTTP code, so the spinner clears even when nothing
                            // else is shown.
                            progressbar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Call<LoginResponse> call, Throwable t) {
                            Log.i("usertoken", "onFailure" + call.toString());
                            Log.i("usertoken", "onFailure" + t.toString());
                            progressbar.setVisibility(View.GONE);
                            // The throwable's toString() text is shown to the user as the dialog
                            // message.
                            AppErrorsManager.showCustomErrorDialog(RegisterActivity.this, getResources().getString(R.string.error), t.toString());
                        }
                    });

        }
    }

}
