/*
 * Second registration step: gathers insurance company, nationality, birth date, identity number,
 * health status and two pictures (insurance copy and identity card), then posts them as one
 * multipart request. The insurance and nationality lists come from the install JSON cached in
 * preferences; they are handed as JSON strings to SelectListOnlyActivity, whose picks return
 * through onActivityResult under request codes 5 and 6. Pictures are chosen through
 * ImagePickerActivity once Dexter reports camera and storage permission, come back under codes 50
 * and 51, and are turned into files kept in fileSchema1 and fileSchema2. GoToNextStep checks the
 * fields in a fixed order and stops at the first gap; only when all pass does it read the saved
 * access token and call CompleteRegisterWebService, which on success replaces the stored user and
 * opens MainUserActivity.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Install.FacilityType;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Fragment.DatePickerFragment;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.FilePath;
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
import retrofit2.Response;

public class RegisterUserStepTwoActivity extends AppCompatActivity implements View.OnClickListener {
    Button btn_next;
    EditText edit_id_cardnumber;
    EditText HealthStatusEditText;
    ImageView image_Copyofinsurance;
    ImageView image_id_cardnumber;
    LinearLayout card_image_id_cardnumber;
    LinearLayout card_text_View_insurance;
    LinearLayout card_Copyofinsurance;
    TextView textNationality;
    TextView text_View_insurance;
    TextView Copyofinsurance;
    TextView DateTxt;
    MKLoader mkLoader;
    InstallClass installClass ;
    Gson gson;
    String json = "";
    List<FacilityType> typeList = new ArrayList<>();
    List<Insurance> insuranceList = new ArrayList<>();
    /**
     * Gets one zero per insurance company in insuranceListData; it is never cleared, so each call
     * of that method appends another set.
     */
    List<Integer> selectPosList = new ArrayList<>();
    List<String> listDataHeaderTwo;
    HashMap<String, List<String>> listDataChildTwo;
    /**
     * Request codes for the two picture slots: 50 fills the insurance copy and 51 fills the
     * identity card, and onActivityResult tells them apart only by this number.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;
    private static final int GALLERY_REQUEST_CODE_SCHEMA_2 = 51;
    /**
     * An empty string means no picture has been picked for that slot yet; GoToNextStep tests for
     * exactly that value.
     */
    String newImageUri_1 = "", newImageUri_2 = "";
    /**
     * Insurance and nationality lists serialized back to JSON so they can travel to
     * SelectListOnlyActivity as string extras.
     */
    String StingtinsuranceList ;
    String StingtnationalityList ;
    /**
     * Files built from the picked bitmaps; these, not the paths in newImageUri_1 and
     * newImageUri_2, are what CompleteRegisterWebService uploads.
     */
    File fileSchema1, fileSchema2;
    /**
     * Ids returned by the selection screen; left empty until a pick arrives, and GoToNextStep
     * treats empty as not selected.
     */
    String ID_insurance = "";
    String ID_nationality = "";
    RelativeLayout card_textNationality,date_layout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both calls run before setContentView, so whatever they set is already in effect when the
        // layout is inflated.
        new StatusBarColor(this).changeStatusBarColorHome();
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_register_user_two);
        FontManager.applyFont(this, findViewById(R.id.layout));
        installClass = new InstallClass();
        gson = new Gson();
        json = AppPreferences.getString(this.getApplicationContext(), "install");
        // The InstallClass created above is replaced by the parsed one; every list read below
        // comes from this parsed object, so the "install" preference must hold valid JSON before
        // this screen opens.
        installClass = gson.fromJson(json, InstallClass.class);

        typeList = installClass.facilityType;
        insuranceList = installClass.insurance;
        // Serialized once here and reused for every launch of the selection screen, instead of on
        // each click.
        StingtinsuranceList = gson.toJson(installClass.insurance);
        StingtnationalityList = gson.toJson(installClass.nationality);
        textNationality = (TextView) findViewById(R.id.textNationality);
        Copyofinsurance = (TextView) findViewById(R.id.Copyofinsurance);
        DateTxt = (TextView) findViewById(R.id.DateTxt);
        mkLoader = (MKLoader) findViewById(R.id.mkLoader);
        edit_id_cardnumber = (EditText) findViewById(R.id.edit_id_cardnumber);
        image_id_cardnumber = (ImageView) findViewById(R.id.image_id_cardnumber);
        card_image_id_cardnumber = (LinearLayout) findViewById(R.id.card_image_id_cardnumber);
        HealthStatusEditText = (EditText) findViewById(R.id.HealthStatusEditText);
        image_Copyofinsurance = (ImageView) findViewById(R.id.image_Copyofinsurance);
        text_View_insurance = (TextView) findViewById(R.id.text_View_insurance);
        card_text_View_insurance = (LinearLayout) findViewById(R.id.card_text_View_insurance);
        card_Copyofinsurance = (LinearLayout) findViewById(R.id.card_Copyofinsurance);
        card_textNationality = (RelativeLayout) findViewById(R.id.card_textNationality);
        date_layout = (RelativeLayout)findViewById(R.id.date_layout);
        // The method reference and plain this both route to the same onClick, which dispatches on
        // the view id.
        date_layout.setOnClickListener(this::onClick);
        text_View_insurance.setOnClickListener(this::onClick);
        card_text_View_insurance.setOnClickListener(this::onClick);
        card_Copyofinsurance.setOnClickListener(this::onClick);
        textNationality.setOnClickListener(this::onClick);
        card_textNationality.setOnClickListener(this::onClick);
        image_Copyofinsurance.setOnClickListener(this);
        image_id_cardnumber.setOnClickListener(this);
        Copyofinsurance.setOnClickListener(this::onClick);
        DateTxt.setOnClickListener(this);
        String lang = AppLanguage.getLanguage(this);
        // Arabic gets the right-hand variants of the upload backgrounds; every other language,
        // including a null one, falls to the else branch.
        if (TextUtils.equals(lang, "ar")) {
            card_image_id_cardnumber.setBackgroundResource(R.drawable.shape_image_uplode_right);
            image_id_cardnumber.setBackgroundResource(R.drawable.shape_image_uplode_right);
        } else {
            card_image_id_cardnumber.setBackgroundResource(R.drawable.shape_image_uplode);
            image_id_cardnumber.setBackgroundResource(R.drawable.shape_image_uplode);
        }
        // Must run after insuranceList is set from the parsed install data above, because it reads
        // that list.
        insuranceListData();

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    /**
     * Builds data for a one-group list: a single header taken from the insurancecompanies string,
     * whose children are the ar_name of each company in order. With three companies the header
     * list has one entry, the child list three names, and selectPosList gains three zeros.
     */
    private void insuranceListData() {

        listDataHeaderTwo = new ArrayList<String>();
        listDataChildTwo = new HashMap<String, List<String>>();
        listDataHeaderTwo.add(getResources().getString(R.string.insurancecompanies));
        List<String> ar_list = new ArrayList<String>();
        for (int i = 0; i < insuranceList.size(); i++) {
            ar_list.add(insuranceList.get(i).ar_name);
            selectPosList.add(0);
        }
        // The header string doubles as the map key, so the children are looked up by the localized
        // header text.
        listDataChildTwo.put(listDataHeaderTwo.get(0), ar_list);
    }
    /**
     * Validates the form and, if everything is present, submits it. Order matters: insurance,
     * nationality, birth date, insurance picture, identity number, identity picture, health
     * status; only the first gap is reported, so a user missing both insurance and birth date sees
     * the insurance error first.
     */
    private void GoToNextStep() {
        String identity = edit_id_cardnumber.getText().toString().trim();
        String dob = DateTxt.getText().toString().trim();
        String medical_status = HealthStatusEditText.getText().toString().trim();
        String insurance_id_check = "";
        // insurance_id_check is just the empty string, so this and the next branch test whether a
        // selection was ever returned.
        if ( TextUtils.equals(ID_insurance, insurance_id_check ) ) {
            AppErrorsManager.showErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.selectinsurancecompanies));
        } else if ( TextUtils.equals(ID_nationality, insurance_id_check ) ) {
            AppErrorsManager.showErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.pleaseSelectNationality));
        } else if ( TextUtils.equals(dob, getResources().getString(R.string.birthday) ) ) {
            AppErrorsManager.showErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.pleaseSelectBirthday));
        } else if ( TextUtils.equals("", newImageUri_1) ) {
            image_Copyofinsurance.setImageResource(R.drawable.ic_required);
        } else if (TextUtils.isEmpty(identity))
        {
            edit_id_cardnumber.setError(getString(R.string.required_field));
            edit_id_cardnumber.requestFocus();
       }
        else if ( TextUtils.equals("", newImageUri_2) ) {
            image_id_cardnumber.setImageResource(R.drawable.ic_required);
        }else if (TextUtils.isEmpty(medical_status)) {
            HealthStatusEditText.setError(getString(R.string.required_field));
            HealthStatusEditText.requestFocus();
        }
        else
        {
            HashMap<String, RequestBody> map = GetMapData( identity,dob,medical_status,ID_insurance,ID_nationality);
            String language = AppLanguage.getLanguage(getApplicationContext());
            String json = AppPreferences.getString(getApplicationContext(), "userJson");
            String token = "";
            // A stored value of "0" is taken to mean no saved user; in that case the token stays
            // empty and the login screen opens.
            if( !TextUtils.equals(json, "0") ) {
                User user = gson.fromJson(json, User.class);
                token = user.getAccess_token();
            }
            if(! TextUtils.isEmpty(token)) {
                CompleteRegisterWebService(language,token,map,newImageUri_1,newImageUri_2);
            }else {
                // This screen is not finished, so back from login returns here.
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        }

    }
    /**
     * Sends the form map and the two picture files with a Bearer token and shows the loader until
     * a response or failure arrives. On success the stored user JSON is replaced and this screen
     * closes; other outcomes leave the user here with a dialog or, on transport failure, only a
     * log entry.
     */
    private void CompleteRegisterWebService(String language, String token, HashMap<String, RequestBody> map,String newImageUri_1,String newImageUri_2) {
        MultipartBody.Part imageSchem;
        MultipartBody.Part imageSchem_2;

        // The part names "insurance_image" and "identity_image" are the field names the server
        // receives; each part is built from the file kept by the matching picker handler.
        imageSchem = UplodeFile.GetFilePartFromFile(fileSchema1,"insurance_image");
        imageSchem_2 = UplodeFile.GetFilePartFromFile(fileSchema2,"identity_image");
        mkLoader.setVisibility(View.VISIBLE);
        RetrofitWebService.getService().CompleteUserRegistration(language, "Bearer " + token, map, imageSchem,imageSchem_2).enqueue(new retrofit2.Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                Log.e("compete", response.toString());
                // Only HTTP 200 reads the body; every other code shows the same generic error text
                // as both title and message.
                if (response.code() == 200) {
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        User user = response.body().getUser();
                        // The saved user gets the token this request was sent with, since later
                        // calls in GoToNextStep read the token back out of "userJson".
                        user.setAccess_token(token);
                        Log.e("CompleteUser", user.getAccess_token());
                        String json = new Gson().toJson(user);
                        AppPreferences.saveString(RegisterUserStepTwoActivity.this, "userJson", json);
                        // Gson output for a non-null user is never empty, so in practice a success
                        // always leads to the main screen, and finish removes this step from the
                        // back stack.
                        if (!json.isEmpty()) {
                            Intent intent = new Intent(RegisterUserStepTwoActivity.this, MainUserActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        String msgTransLate = ReadMessageArray.read(response.body().getStatus().getMessage());
                        AppErrorsManager.showCustomErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.error), msgTransLate);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        String msgTransLate = ReadMessageArray.read(response.body().getStatus().getMessage());
                        AppErrorsManager.showCustomErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.error), msgTransLate);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(RegisterUserStepTwoActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error));
                }
                // Runs for every outcome of onResponse, so the loader is hidden whether or not a
                // dialog was shown.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Network failure is logged and the loader hidden, with no message shown to the
                // user.
                Log.e("createRegistrationf", String.valueOf(t.getMessage()));
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps each text field as a plain form-data part keyed by the server's field names; address
     * is always sent as "0".
     */
    private HashMap<String, RequestBody> GetMapData(String identity, String dob,String medical_status,String insurance_id, String nationality_id) {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("identity", RequestBody.create(MultipartBody.FORM, identity));
        map.put("dob", RequestBody.create(MultipartBody.FORM, ""+dob));
        map.put("medical_status", RequestBody.create(MultipartBody.FORM, medical_status));
        map.put("insurance_id", RequestBody.create(MultipartBody.FORM, insurance_id));
        map.put("nationality_id", RequestBody.create(MultipartBody.FORM, nationality_id));
        map.put("address", RequestBody.create(MultipartBody.FORM, "0"));
        return map;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Tapping the date row or the date text opens the same picker dialog under the
            // "datePicker" tag.
            case R.id.date_layout:
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.DateTxt:
                DialogFragment newFragment_1 = new DatePickerFragment();
                newFragment_1.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.btn_next:
                GoToNextStep();
                break;

            // Both insurance views open the selection screen with request code 5 and the insurance
            // list; the "TypeList" extra tells that screen which kind of list it shows.
            case R.id.card_text_View_insurance:
                Intent intent_f = new Intent(RegisterUserStepTwoActivity.this, SelectListOnlyActivity.class);
                intent_f.putExtra("StringList", StingtinsuranceList);
                intent_f.putExtra("TypeList", "Insurance");
                startActivityForResult(intent_f, 5);
                break;

            case R.id.text_View_insurance:
                Intent intent = new Intent(RegisterUserStepTwoActivity.this, SelectListOnlyActivity.class);
                intent.putExtra("StringList", StingtinsuranceList);
                intent.putExtra("TypeList", "Insurance");
                startActivityForResult(intent, 5);
                break;

            // Both nationality views use request code 6, which onActivityResult maps to the
            // nationality field.
            case R.id.card_textNationality:
                Intent intentNationality = new Intent(RegisterUserStepTwoActivity.this, SelectListOnlyActivity.class);
                intentNationality.putExtra("StringList", StingtnationalityList);
                intentNationality.putExtra("TypeList", "nationality");
                startActivityForResult(intentNationality, 6);
                break;

            case R.id.textNationality:
                Intent intentNationality_t = new Intent(RegisterUserStepTwoActivity.this, SelectListOnlyActivity.class);
                intentNationality_t.putExtra("StringList", StingtnationalityList);
                intentNationality_t.putExtra("TypeList", "nationality");
                startActivityForResult(intentNationality_t, 6);
                break;

            // Both insurance-copy views request camera and storage permission and, only if every
            // one is granted, open the picker under code 50; a refusal does nothing.
            case R.id.Copyofinsurance:
                Dexter.withActivity(RegisterUserStepTwoActivity.this)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();

                            }
                        }).check();
                break;

            case R.id.card_Copyofinsurance:
                Dexter.withActivity(RegisterUserStepTwoActivity.this)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();

                            }
                        }).check();
                break;


            // The identity picture uses code 51, so its result is written to fileSchema2 and
            // newImageUri_2.
            case R.id.image_id_cardnumber:
                Dexter.withActivity(RegisterUserStepTwoActivity.this)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA_2);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();

                            }
                        }).check();
                break;

            // Uses code 50, so a picture picked here is handled as the insurance copy by
            // getImageFromGalleryFile.
            case R.id.image_license_num:
                Dexter.withActivity(RegisterUserStepTwoActivity.this)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();

                            }
                        }).check();
                break;
        }

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Selection results are accepted whenever data is present, without checking resultCode; a
        // missing "name" extra shows as the text "null" because of the string concatenation.
        if (requestCode == 5 && data != null) {
            // Switching to the primary color marks the field as chosen, as against the placeholder
            // look.
            text_View_insurance.setTextColor(getResources().getColor(R.color.colorPrimary));

            String pos_id = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            text_View_insurance.setText("" + name);

            ID_insurance = pos_id;

        } else if (requestCode == 6 && data != null) {
            textNationality.setTextColor(getResources().getColor(R.color.colorPrimary));

            String pos_id = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            textNationality.setText("" + name);
            ID_nationality = pos_id;

        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA)
        {
            if(resultCode == RESULT_OK){
                getImageFromGalleryFile(data);
            }
        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA_2)
        {
            if(resultCode == RESULT_OK){
                getImageFromGalleryFile_2(data);
            }

        }


    }

    /**
     * Opens the system content picker for any type but, from KitKat on, adds EXTRA_MIME_TYPES
     * limited to images, which pickers that honour the extra use to show only images. The result
     * comes back under the given code.
     */
    private void openGalleryFile(int Code) {

        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimetypes = {"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, Code);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {
        // Reads the picked image's Uri from the "path" extra; this handler fills the
        // insurance-copy slot.
        Uri uri = data.getParcelableExtra("path");

        Log.e("image", "" + uri);

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
            // The bitmap is written to a file that is uploaded later. If reading it throws
            // IOException, the pick is dropped: fileSchema1 and newImageUri_1 keep their old
            // values.
            fileSchema1 = UplodeFile.converBitmaptoFile(bitmap, "avatar",RegisterUserStepTwoActivity.this);
            // The preview is loaded from the Uri itself, not from the converted file.
            Glide.with(this)
                    .load(uri)
                    .into(image_Copyofinsurance);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Stored only after the file is built, so this value is what GoToNextStep uses to tell
        // that the insurance slot is filled.
        newImageUri_1 = FilePath.getPath(this, uri);
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile_2(Intent data) {
        Uri uri = data.getParcelableExtra("path");

        Log.e("image", "" + uri);

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
            fileSchema2 = UplodeFile.converBitmaptoFile(bitmap, "avatar",RegisterUserStepTwoActivity.this);
            Glide.with(this)
                    .load(uri)
                    .into(image_id_cardnumber);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Set after the file is built; on IOException the early return leaves the earlier path in
        // place.
        newImageUri_2 = FilePath.getPath(this, uri);
        //Setting the Bitmap to ImageView
        Glide.with(this)
                .load(uri)
                .into(image_id_cardnumber);
    }

    /**
     * Collects only the permissions not yet granted and asks for them under request code 1; if all
     * three are granted no request is made. With camera granted but both storage permissions
     * missing, the request carries those two.
     */
    private void checkAndRequestPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE

        };
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new
                    String[listPermissionsNeeded.size()]), 1);
        }
    }

    /**
     * Opens ImagePickerActivity with option 1 and a locked 1:1 crop, passing requestCode through
     * so onActivityResult sends the result to the matching slot (50 insurance copy, 51 identity
     * card).
     */
    private void launchGalleryIntent(int requestCode) {
        Intent intent = new Intent(getApplicationContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, requestCode);
    }
}
