package com.elvenia.revise.callback;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageBindCallback {
    /**
     * Called when an answer image's zoom frame is clicked, to zoom the image: the answer's view,
     * its bitmap and its position.
     */
    Void onZoom(View view, Bitmap bmp, int position);
}
