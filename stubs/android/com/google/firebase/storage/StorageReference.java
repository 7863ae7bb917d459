/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage is not served by any registry
 * here): one file in the stand-in's folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /**
     * Writes the bytes to a local file instead of uploading them as Firebase Storage does, and the
     * task it returns is already finished.
     */
    public UploadTask putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public UploadTask putFile(Uri uri) {
        try {
            InputStream in = new FileInputStream(uri.getPath());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            in.close();
            return putBytes(bytes.toByteArray());
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.exists())
            return Tasks.forException(new FileNotFoundException(file.getPath()));
        // Returns a file URI, not the https download URL that Firebase Storage gives.
        return Tasks.forResult(Uri.fromFile(file));
    }
}
