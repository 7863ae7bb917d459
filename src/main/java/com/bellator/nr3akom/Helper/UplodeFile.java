package com.bellator.nr3akom.Helper;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Files for multipart uploads.
 */
public class UplodeFile {

    /**
     * The file as a form-data part named partName, or null (no part) when there is no file.
     */
    public static MultipartBody.Part GetFilePartFromFile(File file, String partName) {
        if (file == null) {
            return null;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * Writes the bitmap as a JPEG to a new file in the cache folder, named from name plus a unique
     * suffix, so each call keeps its own picture.
     */
    public static File converBitmaptoFile(Bitmap bitmap, String name, Context context) throws IOException {
        File file = File.createTempFile(name, ".jpg", context.getCacheDir());
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        }
        return file;
    }
}
