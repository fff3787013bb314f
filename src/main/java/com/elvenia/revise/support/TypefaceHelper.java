/*
 * A singleton that swaps a static field of Typeface by reflection, for example to replace a
 * built-in typeface with one loaded from assets.
 */
package com.elvenia.revise.support;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class TypefaceHelper {
    public static final TypefaceHelper instance = new TypefaceHelper();

    private TypefaceHelper() {}

    // Overwrites one of Typeface's static fields through reflection
    public void setTypefaceField(String fieldName, Typeface typeface) {
        try {
            // Only fields that Typeface itself declares are found. An unknown name or a blocked
            // access is printed, not thrown, and the field stays as it was.
            Field staticField = Typeface.class.getDeclaredField(fieldName);
            staticField.setAccessible(true);
            // The null target is what a static field needs.
            staticField.set(null, typeface);
        }catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void applyAssetTypeface(Context context, String name, String assetPath) {
        // The typeface is created before any reflection, so a bad asset path fails in
        // createFromAsset and no field is changed.
        setTypefaceField(name, Typeface.createFromAsset(context.getAssets(), assetPath));
    }
}
