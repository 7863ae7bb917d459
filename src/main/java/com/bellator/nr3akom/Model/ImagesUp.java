package com.bellator.nr3akom.Model;

import android.net.Uri;

import java.io.File;

/**
 * An order image: either picked here (uri and imageFile) or already on the server (images, its
 * relative path).
 */
public class ImagesUp {
    private Uri uri;
    private File imageFile;
    private String images;

    public ImagesUp() {
    }

    public ImagesUp(Uri uri, File imageFile) {
        this.uri = uri;
        this.imageFile = imageFile;
    }

    public Uri getUri() {
        return uri;
    }

    public File getImageFile() {
        return imageFile;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }
}
