package com.bellator.nr3akom.ChatKit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Picks a picture from the gallery or takes one with the camera; the camera writes it to "tempImage" in
 * the external cache, where ChatAdminActivity also looks for it.
 */
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooser;
    }

    /**
     * The picked picture, or the camera's one when the result carries no picture; null when nothing was
     * picked or it cannot be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri selectedImage = data.getData() != null ? data.getData() : Uri.fromFile(getTempFile(context));
        try {
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File getTempFile(Context context) {
        return new File(context.getExternalCacheDir(), "tempImage");
    }
}
