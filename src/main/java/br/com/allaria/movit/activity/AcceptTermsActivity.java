/*
 * Shows a terms document in a WebView and lets the user accept it once a switch is on. Each resume
 * loads the terms URL from Preferences through the embedded Google Drive viewer, and any load,
 * HTTP or SSL error shows a toast and closes the screen. Accepting calls AccessService; success
 * clears the require-accepted-terms flag and finishes. Cancel opens the logout dialog, and Back is
 * ignored, so accepting, logging out or a load error are the ways to leave.
 */
package br.com.allaria.movit.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import br.com.allaria.movit.R;
import br.com.allaria.movit.dialogs.LogoutDialog;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.ProgressDialog;

public class AcceptTermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accept_terms);

        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Terms load in onResume rather than onCreate, so they are fetched again every time the
        // screen returns to the foreground.
        loadTerms();
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen
    }

    private void setListeners() {
        Button acceptTerms = findViewById(R.id.accept_button);
        Button cancel = findViewById(R.id.cancel_button);

        // The grey text marks the button as inactive; its enabled state is set only by the switch
        // listener, which also swaps the text to the primary dark colour.
        acceptTerms.setTextColor(Color.LTGRAY);

        SwitchCompat switchCompat = findViewById(R.id.accept_switch);
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The theme colour is looked up on every toggle instead of being cached.
            int primaryDarkColor = ColorTheme.getColorPrimaryDark(this);

            acceptTerms.setEnabled(isChecked);
            acceptTerms.setTextColor(isChecked ? primaryDarkColor : Color.LTGRAY);
        });

        acceptTerms.setOnClickListener(v -> acceptTerms());
        cancel.setOnClickListener(v -> LogoutDialog.askForLogout(this));
    }

    private void acceptTerms() {
        ProgressDialog progressDialog = ProgressDialog.create(this, getString(R.string.loading));
        progressDialog.show();

        AccessService accessService = AccessService.getInstance();
        accessService.acceptLGPDTerms(this, response -> {
            // The progress dialog is dismissed before either outcome is handled.
            progressDialog.dismiss();

            if (response.isSuccess()) {
                Preferences preferences = new Preferences(this);
                // The flag is cleared before finishing; on failure only a toast is shown, so the
                // screen stays open for another try.
                preferences.setRequireAcceptedTerms(false);
                finish();
            } else {
                Functions.toast(this, getString(R.string.fail_to_accept_terms));
            }
        });
    }

    private void loadTerms() {
        Preferences preferences = new Preferences(this);

        ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setIndeterminate(true);
        // The bar stays hidden until onPageStarted shows it.
        progressBar.setVisibility(ProgressBar.GONE);

        WebView webView = findViewById(R.id.terms_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setEnabled(true);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished page with an empty title is treated as not rendered and reloaded, and
                // the progress bar stays visible; this repeats each time the title comes back
                // empty.
                if (TextUtils.isEmpty(view.getTitle())) {
                    view.reload();
                    return;
                }

                progressBar.setEnabled(false);
                progressBar.setVisibility(ProgressBar.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView; returning true marks the URL as
                // handled here.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Any load error shows the toast and finishes, leaving the terms not accepted.
                Functions.toast(AcceptTermsActivity.this, getString(R.string.fail_to_loading_terms));
                finish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Functions.toast(AcceptTermsActivity.this, getString(R.string.fail_to_loading_terms));
                finish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Functions.toast(AcceptTermsActivity.this, getString(R.string.fail_to_loading_terms));
                finish();
            }
        });

        String termsUrl = preferences.getTerms();
        // The stored terms URL is appended as-is as the url parameter of the embedded viewer.
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + termsUrl);
    }
}
