/*
 * Shows a splash screen with an animated progress bar, loads the stored user and, partway through
 * the animation, fetches install data from the web service. onCreate restores the user from
 * preferences and starts a background counter thread that posts each step to the main thread. When
 * a posted step reads 40, it calls GetInstallWebService. That call saves the response data under
 * "install" and passes the user's type, plus which profile objects exist, to SwitchTypeUser to
 * open the next screen. Error, fail, non-200 and network-failure outcomes show an error dialog
 * instead.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.bellator.nr3akom.Data.SwitchTypeUser;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.InstallResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Handler bound to the thread that creates the activity, used to move progress updates from
     * the counter thread onto the UI thread.
     */
    final Handler myHandler = new Handler();
    ProgressBar progressBar;
    String json = "";
    /**
     * Starts as an empty instance and is replaced only when stored user JSON exists, so the
     * getters in the install callback run on the empty instance when no user is saved.
     */
    User user = new User();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(SplashActivity.this).changeStatusBarColor();
        AppLanguage.setContentLang(SplashActivity.this);
        setContentView(R.layout.activity_splash);
        FontManager.applyFont(this, findViewById(R.id.layout));
        Gson gson = new Gson();
        json = AppPreferences.getString(getApplicationContext(), "userJson");
        // A stored value of "0" is treated as no saved user and skipped.
        if (!TextUtils.equals(json, "0")) {
            user = gson.fromJson(json, User.class);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarHome);
        Drawable customProgress = getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar.setProgressDrawable(customProgress);


        progressBar.setMax(80);
        // One-element array so the anonymous runnables can share and change the counter.
        final int[] pStatus = {0};

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs while the counter is at most 80, so it sleeps 81 times and stops
                // at 81, about 2.4 seconds at 30 ms per step.
                while (pStatus[0] <= 80) {
                    try {
                        Thread.sleep(30);
                        final int progress = ++pStatus[0];
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                                // The request starts on the main thread with the update posted at
                                // 40, about 1.2 seconds in, and the animation keeps running while
                                // the call is in flight.
                                if (progress == 40) {
                                   GetInstallWebService();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void GetInstallWebService() {
        String lang = AppLanguage.getLanguage(getApplicationContext());
        Call<InstallResponse> call = RetrofitWebService.getService().GetInstall(lang);
        call.enqueue(new Callback<InstallResponse>() {
            @Override
            public void onResponse(Call<InstallResponse> call, Response<InstallResponse> response) {

                Log.e("GetInstall", response.toString());

                int statusCode = response.code();
                if (statusCode == 200) {
                    // Only the status string picks the branch; success, error and fail are
                    // handled, and any other value does nothing.
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        InstallClass info = response.body().data;

                        Gson gs = new Gson();
                        String installClassJson = gs.toJson(info);
                        // The install data is saved as JSON under "install" before navigation, so
                        // the next screen can read it from preferences.
                        AppPreferences.saveString(SplashActivity.this, "install", installClassJson);

                        // Navigation happens only when the serialized install data is non-empty.
                        if (!installClassJson.isEmpty()) {
                            SwitchTypeUser switchTypeUser = new SwitchTypeUser(SplashActivity.this);

                            // The two flags tell SwitchTypeUser whether the stored user carries a
                            // facility profile and whether it carries a normal-user profile.
                            boolean hasFacility = false;
                            boolean hasNormalUser = false;
                            if (user.getFacility() != null) {
                                hasFacility = true;
                            }

                            if (user.getNormalUser() != null) {
                                hasNormalUser = true;
                            }
                            switchTypeUser.GoToActivityByType(user.getType(), hasFacility, hasNormalUser);

                        }


                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        Log.i("usertoken", "error !!");
                        String errormsg = "";
                        List<String> errorsList = response.body().getStatus().getMessage();
                        // Messages are joined with a newline after each one, so two messages a and
                        // b give a, newline, b, newline.
                        for (int position = 0; position < errorsList.size(); position++) {
                            errormsg = errormsg + errorsList.get(position) + "\n";
                        }
                        AppErrorsManager.showCustomErrorDialog(SplashActivity.this, getResources().getString(R.string.error), errormsg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        Log.i("usertoken", "error !!");
                        String errormsg = "";
                        List<String> errorsList = response.body().getStatus().getMessage();
                        for (int position = 0; position < errorsList.size(); position++) {
                            errormsg = errormsg + errorsList.get(position) + "\n";
                        }
                        AppErrorsManager.showCustomErrorDialog(SplashActivity.this, getResources().getString(R.string.error), errormsg);
                    }
                } else {

                    // For non-200 codes, the dialog text is the error body's string form, not its
                    // parsed content.
                    AppErrorsManager.showCustomErrorDialog(SplashActivity.this, getResources().getString(R.string.error),
                            response.errorBody() + "");

                }
            }

            @Override
            public void onFailure(Call<InstallResponse> call, Throwable t) {
                // Log error here since request failed
                Log.e("GetInstall", t.toString());
                // A network or conversion failure shows the throwable's message in the same error
                // dialog.
                AppErrorsManager.showCustomErrorDialog(SplashActivity.this, getResources().getString(R.string.error),
                        t.getMessage());

            }
        });
    }
}
