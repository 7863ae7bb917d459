/*
 * Checks the typed credentials locally, then sends them with the app language to the login
 * endpoint. On a success status it stores the returned user as JSON under "userJson" and lets
 * SwitchTypeUser pick the next screen from the user's type and which profile parts it has.
 * setContentLang must run before setContentView so the layout inflates with the chosen locale's
 * strings. The progress bar is shown before the request and hidden in both callbacks. Error and
 * fail statuses, and transport failures, appear in an error dialog.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Data.SwitchTypeUser;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Log-in screen: e-mail and password, then the saved user goes on by type as after sign-up. Also
 * the way to the sign-up screens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText edit_email, edit_password;
    Button btn_login;
    TextView text_register;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is switched to full screen before any content view is set.
        StatusBarColor statusBarColor = new StatusBarColor(LoginActivity.this);
        statusBarColor.changeStatusBarFullScreen();

        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_login);
        // Applies the app font to the view tree under R.id.layout only. Views inflated later are
        // not covered.
        FontManager.applyFont(LoginActivity.this, findViewById(R.id.layout));

        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_password = (EditText) findViewById(R.id.edit_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        text_register = (TextView) findViewById(R.id.text_register);
        progressbar = findViewById(R.id.progressbar);

        // Both views share one listener, and onClick tells them apart by view id.
        btn_login.setOnClickListener(LoginActivity.this);
        text_register.setOnClickListener(LoginActivity.this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;

            case R.id.text_register:
                startActivity(new Intent(LoginActivity.this, TypeRegisterActivity.class));
                break;
        }
    }

    private void login() {
        // Both fields are trimmed. A password made only of spaces therefore counts as empty, and
        // outer spaces are never sent.
        String email = edit_email.getText().toString().trim();
        String password = edit_password.getText().toString().trim();

        // Checks run in order and stop at the first failure, which gets the error text and the
        // focus: empty email, malformed email, then empty password.
        if (TextUtils.isEmpty(email)) {
            edit_email.setError(getString(R.string.required_field));
            edit_email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edit_email.setError(getString(R.string.error_invalid_email));
            edit_email.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            edit_password.setError(getString(R.string.required_field));
            edit_password.requestFocus();
        } else {

            progressbar.setVisibility(View.VISIBLE);

            String lang = AppLanguage.getLanguage(getApplicationContext());

            // The arguments after email and password are an empty string and the platform name
            // "android". The call is asynchronous, and Retrofit delivers its callbacks on the main
            // thread.
            RetrofitWebService.getService()
                    .createLogin(lang, email, password, "", "android")
                    .enqueue(new Callback<LoginResponse>() {
                        @Override
                        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                            // Only HTTP 200 is examined. Any other code just hides the progress
                            // bar and shows no message.
                            if (response.code() == 200) {

                                // The constant is on the left, so a null status string does not
                                // throw here. It falls through both checks and nothing is shown.
                                if ("success".equals(response.body().getStatus().getStatus())) {
                                    User currentUser = response.body().getUser();

                                    AppPreferences.saveString(LoginActivity.this, "userJson", new Gson().toJson(currentUser));
                                    // The home screen fetches the profile again for the new user.
                                    RootManager.isFirstGetProfile = true;

                                    // The presence flags are taken from the just-returned user and
                                    // passed with its type to choose the next activity.
                                    boolean hasFacility = currentUser.getFacility() != null;
                                    boolean hasNormalUser = currentUser.getNormalUser() != null;
                                    new SwitchTypeUser(LoginActivity.this)
                                            .GoToActivityByType(currentUser.getType(), hasFacility, hasNormalUser);

                                } else if ("error".equals(response.body().getStatus().getStatus())
                                        || "fail".equals(response.body().getStatus().getStatus())) {
                                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                                    AppErrorsManager.showCustomErrorDialog(LoginActivity.this, getResources().getString(R.string.error), message);
                                }

                            }
                            // Runs after every response: 200 with any status, and every other code
                            // as well.
                            progressbar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Call<LoginResponse> call, Throwable t) {
                            progressbar.setVisibility(View.GONE);
                            // For a transport failure, the dialog text is the throwable's
                            // toString.
                            AppErrorsManager.showCustomErrorDialog(LoginActivity.this, getResources().getString(R.string.error), t.toString());
                        }
                    });
        }
    }

}
