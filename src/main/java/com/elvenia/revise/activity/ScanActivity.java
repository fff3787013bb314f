/*
 * Shows a full-screen camera scanner that accepts QR codes only, passes the first decoded text to
 * the running MainActivity, and then closes. The camera starts in onResume and stops in onPause,
 * and this activity registers itself as the result handler each time it resumes.
 */
package com.elvenia.revise.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler
{
    private ZXingScannerView scanner;

    @Override
    public void handleResult(Result rawResult)
    {
        MainActivity activity = MainActivity.Companion.getInstance();

        // If no MainActivity instance exists, the scanned text is dropped, but the activity still
        // finishes.
        if (activity != null)
        {
            activity.deliverScanResult(rawResult.getText());
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // When there is no saved state, super receives a new empty Bundle instead of null.
        super.onCreate(savedInstanceState != null ? savedInstanceState : new Bundle());

        scanner = new ZXingScannerView(this);

        ArrayList<BarcodeFormat> formats = new ArrayList<>();

        formats.add(BarcodeFormat.QR_CODE);

        scanner.setFormats(formats);

        setContentView(scanner);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Paired with startCamera() in onResume, so the scanner runs only while the activity is in
        // the foreground.
        scanner.stopCamera();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The handler is registered before startCamera, so it is in place when scanning begins.
        scanner.setResultHandler(this);

        scanner.startCamera();
    }
}
