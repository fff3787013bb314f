/*
 * Full-screen, non-cancelable dialog with three exits that notify differently. The back button
 * goes through the overridden dismiss and runs dismissCallback. The resend button runs
 * resendCallback and closes through super.dismiss, and the contact button opens the contact screen
 * on the MainActivity instance and also closes through super.dismiss. Because resend and contact
 * bypass the override, each exit triggers at most one callback, and contact triggers none. The
 * constructor sets up the window, binds the views and applies fonts.
 */
package com.elvenia.revise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.callback.DoneCallback;

import kotlin.jvm.internal.Intrinsics;

public final class UnverifiedDialog extends Dialog {
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private Button resendButton;
    private Button contactButton;
    private ImageView backButton;

    private DoneCallback dismissCallback;
    private DoneCallback resendCallback;

    public UnverifiedDialog(Context context, DoneCallback dismissCallback, DoneCallback resendCallback) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.dismissCallback = dismissCallback;
        this.resendCallback = resendCallback;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_unverified);
        this.setCanceledOnTouchOutside(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setWindowAnimations(R.style.SlideStyle);

        // If the color lookup fails, the error is only logged and the dialog is still built with
        // the theme background.
        try {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.translucent)));
        } catch (Exception e){
            e.printStackTrace();
        }

        // The back key is disabled, so the user has to pick one of the three buttons.
        this.setCancelable(false);
        View view = this.getWindow().findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnBack)");
        this.backButton = (ImageView)view;
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UnverifiedDialog.this.dismiss();
            }
        });

        view = this.getWindow().findViewById(R.id.lblUnverified);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblUnverified)");
        this.primaryLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.lblUnverified2);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblUnverified2)");
        this.secondaryLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.btnResend);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnResend)");
        this.resendButton = (Button)view;
        this.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UnverifiedDialog.this.resend();
            }
        });

        view = this.getWindow().findViewById(R.id.btnContactUs);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnContactUs)");
        this.contactButton = (Button)view;
        this.contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UnverifiedDialog.this.contactSupport();
            }
        });

        // Bold goes on the heading and the resend button, and the secondary label gets Regular.
        // Typeface.createFromAsset throws if an asset file is missing.
        AssetManager assets = context.getAssets();
        Typeface bold = Typeface.createFromAsset(assets, "Montserrat-Bold.otf");

        primaryLabel.setTypeface(bold);
        resendButton.setTypeface(bold);

        secondaryLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf"));
    }

    public final void contactSupport(){

        // The result of getInstance is used without a null check, so this button needs a live
        // MainActivity instance.
        MainActivity main = MainActivity.Companion.getInstance();
        main.showContactUs();


        // super.dismiss skips the overridden dismiss, so dismissCallback does not run for this
        // exit.
        super.dismiss();
    }

    public final void resend(){

        // resendCallback may be null. Either way the dialog closes through super.dismiss without
        // running dismissCallback.
        if(resendCallback != null){
            resendCallback.onDone();
        }
        super.dismiss();
    }

    @Override
    public void dismiss (){
        if(dismissCallback != null){
            dismissCallback.onDone();
        }
        super.dismiss();
    }
}
