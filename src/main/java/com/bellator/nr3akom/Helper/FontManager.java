/*
 * applyFont loads the typeface lazily on its first call and then hands the root to setFont.
 * setFont walks the view tree depth-first.
 */
package com.bellator.nr3akom.Helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView (buttons and edit texts too) under a view the app's font, loaded once from
 * the assets.
 */
public class FontManager {
    /**
     * Shared by every call and null until the first applyFont with a non-null root.
     */
    private static Typeface typeface;

    public static void applyFont(Context context, View root) {
        if (root == null) {
            return;
        }
        if (typeface == null) {
            // The application context keeps the asset lookup independent of the calling screen.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/DejaVuSans.ttf");
        }
        setFont(root);
    }

    private static void setFont(View view) {
        // Buttons and EditTexts are TextView subclasses, so this branch covers them as well.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i));
            }
        }
    }
}
