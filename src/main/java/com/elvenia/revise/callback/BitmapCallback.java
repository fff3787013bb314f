/*
 * Single-method callback handed a Bitmap; its Void return type means implementations can only
 * return null.
 */
package com.elvenia.revise.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {
    Void onBitmap(Bitmap bmp);
}
