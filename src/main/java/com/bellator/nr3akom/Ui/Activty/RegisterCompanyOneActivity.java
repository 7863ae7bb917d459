/*
 * Reads the cached "install" JSON from preferences, takes facility types, insurers and department
 * types from it, and hands each list as JSON to a picker activity. Picks come back through
 * onActivityResult keyed by request code: 3 for departments, 4 for facility type, 5 for insurers,
 * and 50 or 51 for the two document images. Each result sets a field that GoToNextStep later
 * checks. Image picks pass a Dexter camera-and-storage permission check, then go to
 * ImagePickerActivity; the returned Uri is decoded to a Bitmap, written to a File and shown with
 * Glide. Only when every check passes is the RegistrationRequest JSON handed to the next step.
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
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Install.FacilityType;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.ExpandableInsuranceListAdapter;
import com.bellator.nr3akom.Ui.Adapter.ExpandableListAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.FilePath;
import com.bellator.nr3akom.webService.model.request.RegistrationRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * First step of facility sign-up. It gathers the name, licence and register numbers, two document
 * images, departments, facility type and insurers, then passes them as JSON to
 * RegisterCompanyTwoActivity.
 */
public class RegisterCompanyOneActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView avatar;
    Button btn_next;

    EditText edit_nameCampany, edit_license_num, edit_commercialRegister;
    ImageView image_commercialRegister, image_license_num;
    LinearLayout image_commercialRegister_layout, image_license_num_layout;

    TextView text_View_type, text_View_insurance, text_select_facilities;

    ExpandableListAdapter listAdapter;
    ExpandableInsuranceListAdapter listAdapter2;
    /**
     * Each map is built with a single key, the localized header, mapping to the item names in the
     * same order as their source list.
     */
    HashMap<String, List<String>> listDataChild, listDataChildTwo;
    List<String> listDataHeader, listDataHeaderTwo;

    String json = "";
    /**
     * JSON copies of the department, facility-type and insurance lists, passed unchanged as the
     * "StringList" extra to the matching picker.
     */
    String StringList, StingtypeList, StingtinsuranceList;
    Gson gson;
    InstallClass installClass;


    /**
     * -1 means no facility type has been chosen yet; GoToNextStep refuses to continue while it
     * holds -1.
     */
    int facility_type_id = -1;
    /**
     * Stays "" until the insurance picker returns its "maltiSelect_int" value; GoToNextStep treats
     * "" as nothing picked.
     */
    String supported_insurances = "";

    List<FacilityType> typeList = new ArrayList<>();
    List<Insurance> insuranceList = new ArrayList<>();
    /**
     * Filled by insuranceListData with one 0 per insurer, so its size matches insuranceList.
     */
    List<Integer> selectPosList = new ArrayList<>();

    /**
     * These codes differ from 3, 4 and 5 used by the list pickers, which lets onActivityResult
     * tell image results from list results.
     */
    private final static int GALLERY_REQUEST_CODE_SCHEMA = 50;
    private final static int GALLERY_REQUEST_CODE_SCHEMA_2 = 51;
    /**
     * fileSchema1 holds the licence image and fileSchema2 the commercial-register image, each
     * written from the decoded Bitmap.
     */
    File fileSchema1, fileSchema2;
    /**
     * Each becomes non-empty only after its image is decoded and its path is resolved;
     * GoToNextStep uses them as "image picked" markers.
     */
    String newImageUri_1 = "", newImageUri_2 = "";
    /**
     * Department ids from the multi-select picker; "" means none chosen yet.
     */
    String maltiSelect_int = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_company_one);
        FontManager.applyFont(RegisterCompanyOneActivity.this, findViewById(R.id.layout));

        installClass = new InstallClass();
        gson = new Gson();
        json = AppPreferences.getString(getApplicationContext(), "install");

        // The "install" entry must already be cached before this screen opens. fromJson replaces
        // the empty InstallClass created above, and the field reads below dereference its result.
        installClass = gson.fromJson(json, InstallClass.class);
        typeList = installClass.facilityType;
        insuranceList = installClass.insurance;

        StringList = gson.toJson(installClass.departmentType);
        StingtypeList = gson.toJson(installClass.facilityType);
        StingtinsuranceList = gson.toJson(installClass.insurance);

        text_select_facilities = (TextView) findViewById(R.id.text_select_facilities);

        edit_nameCampany = (EditText) findViewById(R.id.edit_nameCampany);
        edit_license_num = (EditText) findViewById(R.id.edit_license_num);
        edit_commercialRegister = (EditText) findViewById(R.id.edit_commercialRegister);
        image_commercialRegister = (ImageView) findViewById(R.id.image_commercialRegister);
        image_license_num = (ImageView) findViewById(R.id.image_license_num);
        text_View_type = (TextView) findViewById(R.id.text_View_type);
        text_View_insurance = (TextView) findViewById(R.id.text_View_insurance);


        text_View_type.setOnClickListener(this);
        text_View_insurance.setOnClickListener(this);
        text_select_facilities.setOnClickListener(RegisterCompanyOneActivity.this);
        image_license_num.setOnClickListener(RegisterCompanyOneActivity.this);
        image_commercialRegister.setOnClickListener(RegisterCompanyOneActivity.this);
        image_license_num_layout = (LinearLayout) findViewById(R.id.image_license_num_layout);
        image_commercialRegister_layout = (LinearLayout) findViewById(R.id.image_commercialRegister_layout);
        String lang = AppLanguage.getLanguage(RegisterCompanyOneActivity.this);
        // Arabic uses the right-side variant of the upload background; every other language uses
        // the default shape.
        if (TextUtils.equals(lang, "ar")) {
            image_license_num_layout.setBackgroundResource(R.drawable.shape_image_uplode_right);
            image_commercialRegister_layout.setBackgroundResource(R.drawable.shape_image_uplode_right);
        } else {
            image_license_num_layout.setBackgroundResource(R.drawable.shape_image_uplode);
            image_commercialRegister_layout.setBackgroundResource(R.drawable.shape_image_uplode);
        }

        // preparing list data
        facilityTypeListData();
        // Both builders read typeList and insuranceList, so they must run after those are taken
        // from installClass.
        insuranceListData();

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(RegisterCompanyOneActivity.this);

    }

    /**
     * Item names come from ar_name whatever the app language, one entry per facility type in list
     * order.
     */
    private void facilityTypeListData() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        // Adding child data
        listDataHeader.add(getResources().getString(R.string.facilitytype));
        List<String> single = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            single.add(typeList.get(i).ar_name);
        }
        listDataChild.put(listDataHeader.get(0), single); // Header, Child data
    }

    private void insuranceListData() {
        listDataHeaderTwo = new ArrayList<>();
        listDataChildTwo = new HashMap<>();

        listDataHeaderTwo.add(getResources().getString(R.string.insurancecompanies));
        List<String> single = new ArrayList<>();
        for (int i = 0; i < insuranceList.size(); i++) {
            single.add(insuranceList.get(i).ar_name);
            // Adds one 0 per insurer, keeping selectPosList parallel to the names list.
            selectPosList.add(0);
        }
        listDataChildTwo.put(listDataHeaderTwo.get(0), single); // Header, Child data
    }

    /**
     * Checks run in this order: name, licence number, register number, licence image, register
     * image, departments, facility type, insurers. The first gap stops the chain. Missing images
     * or departments are flagged on the view itself (the required icon or red text); only facility
     * type and insurers use a dialog.
     */
    private void GoToNextStep() {

        String nameCampany = edit_nameCampany.getText().toString().trim();
        String license_num = edit_license_num.getText().toString().trim();
        String commercialRegister = edit_commercialRegister.getText().toString().trim();

        if (TextUtils.isEmpty(nameCampany)) {
            edit_nameCampany.setError(getString(R.string.required_field));
            edit_nameCampany.requestFocus();
        } else if (TextUtils.isEmpty(license_num)) {
            edit_license_num.setError(getString(R.string.required_field));
            edit_license_num.requestFocus();
        } else if (TextUtils.isEmpty(commercialRegister)) {
            edit_commercialRegister.setError(getString(R.string.required_field));
            edit_commercialRegister.requestFocus();
        } else if (TextUtils.equals("", newImageUri_1)) {
            image_license_num.setImageResource(R.drawable.ic_required);
        } else if (TextUtils.equals("", newImageUri_2)) {
            image_commercialRegister.setImageResource(R.drawable.ic_required);
        } else if (TextUtils.equals("", maltiSelect_int)) {
            text_select_facilities.setTextColor(getResources().getColor(R.color.colorRed));
        } else if (-1 == facility_type_id) {
            AppErrorsManager.showCustomErrorDialog(RegisterCompanyOneActivity.this
                    , getResources().getString(R.string.info)
                    , getResources().getString(R.string.selectfacilitytype));
        } else if (TextUtils.equals("", supported_insurances)) {
            AppErrorsManager.showCustomErrorDialog(RegisterCompanyOneActivity.this
                    , getResources().getString(R.string.info)
                    , getResources().getString(R.string.selectinsurancecompanies));
        } else {

            // The request, including both image files, is serialized into one JSON string and
            // passed as the "DataStep" extra.
            RegistrationRequest registrationRequest = new RegistrationRequest(nameCampany, facility_type_id
                    , supported_insurances, maltiSelect_int, license_num, commercialRegister, fileSchema1, fileSchema2);

            Gson gson = new Gson();
            String dataStep = gson.toJson(registrationRequest, RegistrationRequest.class);

            Intent intent = new Intent(getApplicationContext(), RegisterCompanyTwoActivity.class);
            intent.putExtra("DataStep", dataStep);
            // This activity is not finished, so pressing back returns here with every entered
            // value still in place.
            startActivity(intent);

        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_next:
                GoToNextStep();
                break;

            // Facility type uses the single-choice SelectListOnlyActivity, while insurers and
            // departments use SelectListActivity, tagged by the "TypeList" extra.
            case R.id.text_View_type:
                Intent typeIntent = new Intent(RegisterCompanyOneActivity.this, SelectListOnlyActivity.class);
                typeIntent.putExtra("StringList", StingtypeList);
                startActivityForResult(typeIntent, 4);
                break;

            case R.id.text_View_insurance:
                Intent insuranceIntent = new Intent(RegisterCompanyOneActivity.this, SelectListActivity.class);
                insuranceIntent.putExtra("StringList", StingtinsuranceList);
                insuranceIntent.putExtra("TypeList", "Insurance");
                startActivityForResult(insuranceIntent, 5);
                break;

            case R.id.image_license_num:
                Dexter.withActivity(this)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted; if
                                // either is refused, nothing happens and no picker opens.
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing the request lets the system permission dialog appear
                                // again without a custom rationale screen.
                                token.continuePermissionRequest();
                            }
                        }).check();
                break;


            case R.id.image_commercialRegister:
                Dexter.withActivity(this)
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

            case R.id.text_select_facilities:
                Intent departmentIntent = new Intent(RegisterCompanyOneActivity.this, SelectListActivity.class);
                departmentIntent.putExtra("StringList", StringList);
                departmentIntent.putExtra("TypeList", "DepartmentType");
                startActivityForResult(departmentIntent, 3);
                break;

        }

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as when the picker is left with back, leaves every selection unchanged.
        // maltiSelect_str is only displayed, while maltiSelect_int is what gets submitted.
        if (requestCode == 3 && data != null) {
            text_select_facilities.setTextColor(getResources().getColor(R.color.colorPrimary));
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            String maltiSelect_str = data.getStringExtra("maltiSelect_str");
            maltiSelect_int = data.getStringExtra("maltiSelect_int");
            text_select_facilities.setText(maltiSelect_str);

        } else if (requestCode == 4 && data != null) {
            text_View_type.setTextColor(getResources().getColor(R.color.colorPrimary));
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            Log.e("Code", code);
            // The chosen id arrives as a string; for example, "7" becomes 7, which clears the -1
            // block in GoToNextStep.
            facility_type_id = Integer.parseInt(code);
            text_View_type.setText(getResources().getString(R.string.DoneSuccessfully));

        } else if (requestCode == 5 && data != null) {
            text_View_insurance.setTextColor(getResources().getColor(R.color.colorPrimary));
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            String maltiSelect_str = data.getStringExtra("maltiSelect_str");
            supported_insurances = data.getStringExtra("maltiSelect_int");
            text_View_insurance.setText(getResources().getString(R.string.DoneSuccessfully));

        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA) {

            if (resultCode == RESULT_OK) {
                getImageFromGalleryFile(data);
            }
        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA_2) {

            if (resultCode == RESULT_OK) {
                getImageFromGalleryFile_2(data);
            }
        }

    }

    private void openGalleryFile(int request_code) {
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimetypes = {"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, request_code);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {
        // The Uri is read from the "path" extra of ImagePickerActivity's result, not from
        // data.getData().
        Uri uri = data.getParcelableExtra("path");
        Log.e("image", "" + uri);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
            // Both image handlers pass the same base name "avatar" to converBitmaptoFile.
            fileSchema1 = UplodeFile.converBitmaptoFile(bitmap, "avatar", RegisterCompanyOneActivity.this);
            Glide.with(this).load(uri).into(image_license_num);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here skips setting newImageUri_1, so a failed decode leaves the licence
            // image counted as missing.
            return;
        }
        // Reached only when the image was decoded and written, so the path marks it as picked.
        newImageUri_1 = FilePath.getPath(this, uri);

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile_2(Intent data) {
        Uri uri = data.getParcelableExtra("path");
        Log.e("image", "" + uri);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
            fileSchema2 = UplodeFile.converBitmaptoFile(bitmap, "avatar", RegisterCompanyOneActivity.this);
            Glide.with(this).load(uri).into(image_commercialRegister);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set only after a successful decode and write, mirroring the licence-image handler.
        newImageUri_2 = FilePath.getPath(this, uri);
        Glide.with(this).load(uri).into(image_commercialRegister);

    }

    /**
     * Collects just the permissions among the three that are not yet granted and requests them
     * under code 1; if all are granted, no request is made.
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
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        }
    }

    /**
     * Option 1 with a locked 1:1 aspect ratio. The request code passed through decides which image
     * slot onActivityResult fills.
     */
    private void launchGalleryIntent(int requestCode) {
        Intent intent = new Intent(getApplicationContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, requestCode);
    }

}
