/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.commons.ImageLoader (ChatKit is not served by any registry here).
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
