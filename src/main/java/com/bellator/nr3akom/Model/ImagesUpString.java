package com.bellator.nr3akom.Model;

import java.io.File;

/**
 * A picked image in a form Gson can write and read back: the Uri as text and the file as its path.
 */
public class ImagesUpString {
    private String uri;
    private String imagePath;

    public ImagesUpString(String uri, File imageFile) {
        this.uri = uri;
        this.imagePath = imageFile.getPath();
    }

    public String getUri() {
        return uri;
    }

    public File getImageFile() {
        return new File(imagePath);
    }
}
