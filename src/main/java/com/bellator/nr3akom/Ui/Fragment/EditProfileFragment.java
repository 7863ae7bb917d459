/*
 * Loads the signed-in user's profile from the server into a name, mobile and email form, lets the
 * user crop a new square avatar, and sends the edited fields back as a multipart update. Both
 * requests take the bearer token from the "userJson" preference through getUserToken. After a
 * successful update, the returned user is saved back to that preference. Tapping the avatar asks
 * for camera and storage permissions, then opens ImagePickerActivity. The picked image arrives in
 * onActivityResult and is kept in fileSchema until the next update sends it.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileFragment extends Fragment implements View.OnClickListener {
    EditText nameEditText,emailEditText,mobileEditText;
    Button btn_add;
    MKLoader mkLoader;
    ImageView avatar;


    /**
     * JSON text of the specialization list from the saved "install" record, filled in
     * onCreateView.
     */
    String StingspecializationList="";
    int specialization_id=-1;
    /**
     * Cropped avatar written to a file; stays null until an image is picked, and while null the
     * update sends no image part.
     */
    File fileSchema=null;
    InstallClass installClass;

    /**
     * Request code for ImagePickerActivity; onActivityResult only handles results that carry this
     * code.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;
    private Gson gson;
    private Handler handler;
    private String json;
    private String token,jsonInstall;

    /**
     * Parses the cached "userJson" preference into a User and returns its access token. When the
     * stored text is exactly "0", parsing is skipped and the empty token makes requests carry
     * "Bearer " with nothing after it.
     */
    private String getUserToken() {
        String token = "";
        if (!TextUtils.equals(json, "0")) {
            Gson gson = new Gson();
            User users = gson.fromJson(json, User.class);
            token = users.getAccess_token();
        }
        return token;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new EditProfileFragment());
        handler = new Handler(Looper.getMainLooper());

        gson = new Gson();
        // Read once per view creation, so a profile saved later by the update is only picked up by
        // getUserToken after the view is created again.
        json = AppPreferences.getString(getActivity(), "userJson");
        installClass=new InstallClass();
        jsonInstall = AppPreferences.getString(getActivity(), "install");
         // Replaces the empty InstallClass made above with the one parsed from the "install"
         // preference, whose specialization list is then turned back into JSON.
         installClass = gson.fromJson(jsonInstall, InstallClass.class);
         StingspecializationList =gson.toJson(installClass.specialization);

        Log.e("nameFragment",""+getActivity().getClass().getSimpleName());

        // The host is matched by its simple class name to choose which cast sets the title and
        // drawer indicator; a host with any other name gets neither.
        String activityName=getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity",activityName)){
            ((HomeCompanyActivity) getActivity()).setActionBarTitle(""+ getResources().getString(R.string.editProfile));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }else if (TextUtils.equals("MainUserActivity",activityName)){
            ((MainUserActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.editProfile));
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }else if (TextUtils.equals("MainDoctorActivity",activityName)){
            ((MainDoctorActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.editProfile));
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }

        // init wires the views and starts the first profile request, so it must run after json has
        // been read above.
        init(view);
        return view;
    }

    public void init(View view){
        btn_add=(Button)view.findViewById(R.id.btn_add);
        nameEditText=(EditText)view.findViewById(R.id.nameEditText);
        mobileEditText=(EditText)view.findViewById(R.id.mobileEditText);
        emailEditText=(EditText)view.findViewById(R.id.emailEditText);
        avatar=(ImageView)view.findViewById(R.id.avatar);
        mkLoader=(MKLoader)view.findViewById(R.id.mkLoader);
        btn_add.setOnClickListener(this);
        avatar.setOnClickListener(this);
        // The save button is enabled only when this load succeeds, inside the posted runnable in
        // getProfileWebService.
        getProfileWebService();
        //******************************Swipe Refresh******************************
        final SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads after a fixed 2000 ms delay; the reload is skipped if the fragment was
                // detached in the meantime, but the spinner is still stopped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) getProfileWebService();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }


        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_add:
                UpdatProfileWebService();
                break;

            case R.id.avatar:
                Dexter.withActivity(getActivity())
                        .withPermissions
                                (Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            // If any permission is denied, nothing happens and the picker is not
                            // opened.
                            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }
                            // Continues the request instead of showing a rationale, so the system
                            // dialog appears again.
                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest();}
                        }).check();
                break;
        }
    }

    /**
     * Checks the fields in order (name, mobile, email, then email format) and stops at the first
     * failure, putting the error and focus on that field only. For example, an empty name together
     * with a bad email shows only the name error.
     */
    private void UpdatProfileWebService() {
        String name, mobile, email;
        name = nameEditText.getText().toString().trim();
        mobile = mobileEditText.getText().toString().trim();
        email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError(getString(R.string.required_field));
            nameEditText.requestFocus();
        } else if (TextUtils.isEmpty(mobile)) {
            mobileEditText.setError(getString(R.string.required_field));
            mobileEditText.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.required_field));
            emailEditText.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            emailEditText.requestFocus();
        } else {
            HashMap<String, RequestBody> map=GetMapData(name, email, mobile);
            // The image part is added only when an avatar was picked, and it is sent under the
            // form name "image".
            if (fileSchema!=null){
                MultipartBody.Part body=UplodeFile.GetFilePartFromFile(fileSchema,"image");
                UpdateProfileWebService(map,body);
            }else{
                UpdateProfileWebService(map,null);
            }

        }
    }

    private void UpdateProfileWebService(HashMap<String, RequestBody> map,MultipartBody.Part body) {
        mkLoader.setVisibility(View.VISIBLE);
        String language = AppLanguage.getLanguage(getActivity());
        // Token is read again on each call so it matches the preference at send time; it is kept
        // in the field so the success path can attach it to the returned user.
        token=getUserToken();
        Call<LoginResponse> call = RetrofitWebService.getService().UpdatProfile(language,"Bearer " + token,"Accept: application/json",map,body);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Drops the result if the fragment has left its activity, since getActivity() and
                // getResources() would then be unavailable.
                if (!isAdded()) return;
                Log.e("UpdateProfileWebService", response.toString());
                // For any code other than 200, no dialog is shown and only the loader is hidden
                // below.
                if(response.code()==200) {
                    List<String> list= response.body().getStatus().getMessage();
                    String result= ReadMessageArray.read(list);
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        User user=response.body().getUser();
                        // The token used for this request is copied into the returned user before
                        // it is stored, so later getUserToken calls still find a token in
                        // "userJson".
                        user.setAccess_token(token);
                        Log.e("createRegistrationf",user.getAccess_token());
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), result);
                        Gson gson = new Gson();
                        String json = gson.toJson(user);
                        AppPreferences.saveString(getActivity(), "userJson", json);
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), result);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), result);
                    }

                }
                // While the form is shown, the loader is hidden on every answered response,
                // whatever its code or status.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e("UpdateProfileWebService",""+t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Wraps each text value as a form-typed RequestBody under the keys "name", "email" and
     * "mobile", which become the text parts of the multipart update next to the optional image
     * part.
     */
    private HashMap<String, RequestBody> GetMapData(String name, String email, String mobile) {
        HashMap<String, RequestBody> map = new HashMap<>();
        RequestBody _name = RequestBody.create(MultipartBody.FORM, name);
        map.put("name", _name);
        RequestBody _email = RequestBody.create(MultipartBody.FORM, email);
        map.put("email", _email);
        RequestBody _mobile = RequestBody.create(MultipartBody.FORM, mobile);
        map.put("mobile", _mobile);
        return map;
    }

    /**
     * Fetches the current profile and fills the form. A non-200 code leaves the form as it was and
     * only hides the loader; a "success" status fills the fields, loads the avatar, and enables
     * the save button.
     */
    private void getProfileWebService() {
        mkLoader.setVisibility(View.VISIBLE);
        token=getUserToken();
        String language = AppLanguage.getLanguage(getActivity());
        Call<LoginResponse> call = RetrofitWebService.getService().GetProfile(language,  "Bearer " + token,"Accept: application/json");
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!isAdded()) return;
                Log.e("response", response.toString());
                    if(response.code()==200) {
                        String result="";
                        if ("success".equals(response.body().getStatus().getStatus())) {
                            final User user=response.body().getUser();
                             // Form updates are posted to the main-looper handler created in
                             // onCreateView.
                             handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     String name = user.getName();
                                     String mobile = user.getMobile();
                                     String email = user.getEmail();
                                     nameEditText.setText(name);
                                     mobileEditText.setText(mobile);
                                     emailEditText.setText(email);
                                     if (user.getImage()!=null) {
                                         // The avatar URL is the service root joined with the
                                         // relative image path from the user; when there is no
                                         // image, the current picture is kept.
                                         Glide.with(getActivity()).load(RetrofitWebService.getRoot() + user.getImage()).into(avatar);
                                     }
                                     btn_add.setEnabled(true);
                                 }
                             });
                        } else if ("error".equals(response.body().getStatus().getStatus())) {
                            List<String> list=response.body().getStatus().getMessage();
                            // Joins the server messages with a newline after each one, e.g.
                            // ["a","b"] becomes "a\nb\n".
                            for (int i=0;i<list.size();i++){
                                result+=list.get(i)+"\n";
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),result);

                        } else if ("fail".equals(response.body().getStatus().getStatus())) {
                            List<String> list=response.body().getStatus().getMessage();
                            for (int i=0;i<list.size();i++){
                                result+=list.get(i)+"\n";
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),result);
                        }
                    }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("response", call.toString());
                mkLoader.setVisibility(View.GONE);
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),t.getMessage());
            }
        });
    }


    /**
     * Opens the system content picker with an any-type filter, narrowed to images through
     * EXTRA_MIME_TYPES on KitKat and later only. The result comes back under the given request
     * code.
     */
    private void openGalleryFile(int GALLERY_REQUEST_CODE) {
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimeTypes = {"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, GALLERY_REQUEST_CODE);

    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {
        // ImagePickerActivity returns the cropped image as a Uri in the "path" extra, so data must
        // not be null here.
        Uri uri=data.getParcelableExtra("path");
        try {
            Bitmap bitmap= MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
             // Decodes the picked image to a bitmap and writes it to a file named from "avatar";
             // that file is what the next update uploads.
             fileSchema=UplodeFile.converBitmaptoFile(bitmap,"avatar",getActivity());
            Glide.with(this).load(uri).into(avatar);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or other request codes are ignored, leaving any earlier picked file in
        // place.
        if (requestCode == GALLERY_REQUEST_CODE_SCHEMA && resultCode == Activity.RESULT_OK) {
            getImageFromGalleryFile(data);
        }
    }


    /**
     * Collects only the permissions not yet granted and requests them in one dialog with request
     * code 1; when all are granted, no request is made.
     */
    private void checkAndRequestPermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String per : perms) {
            // check permission
            if (ContextCompat.checkSelfPermission(getActivity(), per) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(per);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // request the permission.
            ActivityCompat.requestPermissions(getActivity(),
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        }

    }

    private void launchGalleryIntent(int REQUEST_IMAGE) {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        // Option 1 selects the picker mode, and aspect lock with x = 1 and y = 1 forces a square
        // crop for the avatar.
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }


}
