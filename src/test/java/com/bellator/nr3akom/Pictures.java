package com.bellator.nr3akom;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** The pictures that tests pick and then find again in the stub backend. */
public final class Pictures {
    private Pictures() {
    }

    /**
     * MediaStore.Images.Media.getBitmap as the platform has it (Robolectric's own returns a blank picture in the
     * NATIVE graphics mode): the picture decoded from the file behind the Uri.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class FromFiles {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The colour in the middle of a picture the app uploaded, rounded off from the JPEG's to full red, green or blue. */
    public static int colour(byte[] picture) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }
}
