/*
 * Shows a web page full screen inside a dialog, at an address built from a host chosen by the
 * build type plus a path given by the caller. The constructor sets up the window and calls
 * setupViews to configure the WebView. show() then loads the page, so nothing is fetched until the
 * dialog is shown, and every show loads it again.
 */
package com.elvenia.revise.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elvenia.revise.R;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.support.AppConfig;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewDialog extends Dialog {
    public ImageView backButton;
    public WebView webView;
    private String baseUrl;
    private String urlStub;

    public WebViewDialog(Context context, String urlStub) {
        super(context, R.style.AppTheme);
        // The develop flag picks between two hosts; loadPage appends the path to the chosen one.
        this.baseUrl = !AppConfig.accessor.isDevelopBuild() ? "https://live.learnportal.example" : "https://develop.learnportal.example";
        this.urlStub = urlStub;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.webview);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.getWindow().setBackgroundDrawableResource(R.color.translucent);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.getWindow().setWindowAnimations(R.style.DialogStyle);
        String message = context.getString(R.string.msg_plswait);
        Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.string.msg_plswait)");
        new LoadingDialog(context, message);
        this.setupViews();
    }

    // Shows the terms page.
    public WebViewDialog(Context context) {
        this(context, "/terms-and-conditions");
    }

    /**
     * Binds the back button and configures the WebView once, before any page is loaded.
     */
    private final void setupViews() {
        View view = this.getWindow().findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnBack)");
        this.backButton = (ImageView)view;
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                WebViewDialog.this.dismiss();
            }
        });
        view = this.getWindow().findViewById(R.id.webView);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.webView)");
        WebView page = (WebView)view;
        this.webView = page;
        WebSettings settings = page.getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "webView.settings");
        settings.setJavaScriptEnabled(true);
        // Each show fetches the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        page.clearHistory();
        page.clearFormData();
        // setMixedContentMode exists only from API 21, hence the version guard; with this mode, an
        // https page may also load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    private final void loadPage() {
        // For example, the one-argument constructor gives the chosen host followed by
        // /terms-and-conditions.
        String pageUrl = this.baseUrl + this.urlStub;
        WebView page = this.webView;
        if (page != null) {
            page.loadUrl(pageUrl);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
    }

    @Override
    public void show() {
        // The window is shown first and the load starts afterwards, so the dialog appears while
        // the page is fetched.
        super.show();
        this.loadPage();
    }
}
