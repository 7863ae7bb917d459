/*
 * Runs one image pick per launch. onCreate starts either the camera or a content chooser.
 * onActivityResult turns the returned data into a Bitmap, crops it if asked, writes it as JPEG to
 * a temp file, and finishes with that file's Uri or with RESULT_CANCELED. The launching intent's
 * extras are read twice: once to choose the source, then again after the result to decide
 * cropping, so the same intent must carry both.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks an image from the gallery ("image_picker_option" 1) or the camera (0), copies it into the
 * cache folder, centre-cropped to aspect_ratio_x:aspect_ratio_Y when "lock_aspect_ratio" is set,
 * and returns that file's Uri as the Parcelable extra "path".
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult. Results with any other code go only to super, and
     * the activity stays open.
     */
    private static final int REQUEST_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches only on a fresh start. After recreation the picker is already running and its
        // result still arrives in onActivityResult, so launching again would open a second picker.
        if (savedInstanceState == null) {
            Intent intent;
            // A missing extra defaults to 1, so a caller that sets nothing gets the gallery
            // chooser.
            if (getIntent().getIntExtra("image_picker_option", 1) == 0) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            }
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bitmap;
                if (data.getData() != null) {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                } else {
                    // The camera, given no output file, returns its picture as the "data" extra.
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                // The ratio extras default to 1, so setting lock_aspect_ratio alone gives a square
                // crop.
                if (getIntent().getBooleanExtra("lock_aspect_ratio", false)) {
                    bitmap = cropToRatio(bitmap, getIntent().getIntExtra("aspect_ratio_x", 1), getIntent().getIntExtra("aspect_ratio_Y", 1));
                }
                // createTempFile picks a new unique name in the cache folder each time, so
                // repeated picks never overwrite each other's files.
                File file = File.createTempFile("picked_", ".jpg", getCacheDir());
                FileOutputStream out = new FileOutputStream(file);
                // The output is always JPEG at quality 90 of 100, whatever the source format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                Intent result = new Intent();
                result.putExtra("path", Uri.fromFile(file));
                setResult(RESULT_OK, result);
            } catch (IOException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The largest centred part of the bitmap whose width:height is x:y.
     */
    private Bitmap cropToRatio(Bitmap bitmap, int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Compares the two ratios by cross-multiplying in ints instead of dividing. Example:
        // 400x300 at 1:1 gives 400 > 300, so newWidth = 300*1/1 = 300 and the crop starts at x =
        // (400-300)/2 = 50.
        if (width * y > height * x) {
            int newWidth = height * x / y;
            return Bitmap.createBitmap(bitmap, (width - newWidth) / 2, 0, newWidth, height);
        }
        // Here the image is too tall or already exact. For example, 300x400 at 1:1 gives newHeight
        // 300 at y = 50, while an exact ratio keeps the whole bitmap.
        int newHeight = width * y / x;
        return Bitmap.createBitmap(bitmap, 0, (height - newHeight) / 2, width, newHeight);
    }
}
