package com.elvenia.revise.callback;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageBindCallback {
    /**
     * Called to bind the bitmap to the view, identified by id.
     */
    Void onBind(View view, Bitmap bmp, int id);
}
