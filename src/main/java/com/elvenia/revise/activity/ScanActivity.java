package com.elvenia.revise.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;

public final class ScanActivity extends AppCompatActivity implements i.a.a.b.a.b_2
{
    private i.a.a.b.a scanner;

    @Override
    public void h(Result rawResult)
    {
        // The scan result is delivered only if a MainActivity instance exists; otherwise it is
        // dropped, but the scanner still closes.
        MainActivity activity = MainActivity.Companion.getInstance();

        if (activity != null)
        {
            activity.deliverScanResult(rawResult.getText());
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Falls back to an empty Bundle so super.onCreate never receives null.
        super.onCreate(savedInstanceState != null ? savedInstanceState : new Bundle());

        scanner = new i.a.a.b.a(this);

        ArrayList<BarcodeFormat> formats = new ArrayList<>();

        // Restricts decoding to QR codes only.
        formats.add(BarcodeFormat.QR_CODE);

        scanner.setFormats(formats);

        setContentView(scanner);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Paired with e() in onResume, so the scanner runs only while the activity is in the
        // foreground.
        scanner.g();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The handler is set again on every resume before the scanner starts again.
        scanner.setResultHandler(this);

        scanner.e();
    }
}
