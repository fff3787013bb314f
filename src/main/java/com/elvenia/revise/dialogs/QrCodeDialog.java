/*
 * Full-screen, non-cancelable dialog that shows a QR code generated from a fixed prefix joined to
 * the given code, and runs an optional DoneCallback whenever it is dismissed. The constructor sets
 * up the window, binds the back button, two labels and the image, applies fonts, and then builds
 * the bitmap through PasswordValidator.createQrCode.
 */
package com.elvenia.revise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.support.PasswordValidator;

import kotlin.jvm.internal.Intrinsics;

public final class QrCodeDialog extends Dialog {
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private ImageView backButton;
    private ImageView qrImage;

    private DoneCallback callback;

    public QrCodeDialog(Context context, String QrCode, DoneCallback callback) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(QrCode, "QrCode");
        this.callback = callback;
        // FEATURE_NO_TITLE must be requested before setContentView or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_qrcode);
        this.setCanceledOnTouchOutside(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setWindowAnimations(R.style.SlideStyle);

        // If the translucent color cannot be resolved, the error is logged and the window keeps
        // its theme background rather than stopping construction.
        try {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.translucent)));
        } catch (Exception e){
            e.printStackTrace();
        }

        // The back key does nothing, so closing goes through the back button's dismiss call and
        // its callback.
        this.setCancelable(false);
        View view = this.getWindow().findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnBack)");
        this.backButton = (ImageView)view;
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QrCodeDialog.this.dismiss();
            }
        });

        view = this.getWindow().findViewById(R.id.lblQRCode);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblQRCode)");
        this.primaryLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.lblQRCode2);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblQRCode2)");
        this.secondaryLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.imgQR);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.imgQR)");
        this.qrImage = (ImageView)view;

        this.primaryLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf"));
        this.secondaryLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf"));

        try {
            //show Qr code
            String webQrCode = "![GGREVISE]!:" + QrCode;
            Bitmap bmp = PasswordValidator.INSTANCE.createQrCode(context, webQrCode);
            qrImage.setImageBitmap(bmp);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Notifies the callback before the framework dismiss. This happens on every call, even when
     * the dialog is already hidden.
     */
    @Override
    public void dismiss (){
        if(callback != null){
            callback.onDone();
        }
        super.dismiss();
    }
}
