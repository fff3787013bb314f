package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the camera barcode scanner view (me.dm7.barcodescanner.zxing.ZXingScannerView; not
 * served here). The camera is a device: startCamera() starts it and stopCamera() stops it, and while
 * it runs a run hands it frames through onPreviewFrame(Bitmap). Each frame is decoded by ZXing
 * core's reader, limited to the formats set, and a code found goes to the result handler's
 * handleResult.
 */
public class ZXingScannerView extends FrameLayout {
    /** The scanner's ResultHandler: handleResult receives each code read. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        // Only sets a flag here; the library opens the device camera.
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** A camera frame; ignored unless the camera is started and a handler is set. */
    public void onPreviewFrame(Bitmap frame) {
        if (!cameraStarted || resultHandler == null) return;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // Each frame with a code reaches the handler here; the library stops the preview after
            // one result.
            resultHandler.handleResult(new MultiFormatReader().decode(image, hints));
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        }
    }
}
