/*
 * Loads a web form in a WebView for a chosen form and device, authenticated with the user's
 * tokens. onCreate reads the form and device ids from the intent, shows the progress view and asks
 * the API for the form's base URL. The callback then builds the form URL and loads it with bearer
 * and refresh-token headers. When the page finishes, the progress view is hidden, and any
 * JavaScript alert from the page is answered with a success dialog that leads to Home. HTTP errors
 * show their status code, and a 401 also signs the user out.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DynamicFormActivity extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {
    private static final int PROGRESS_VIEW_BACKGROUND_ALPHA = 200;
    private String dynamicFormId;
    private String dynamicSelectedDeviceId;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_form);

        // Both ids come from extras. requireNonNull makes a missing extras bundle fail at once
        // rather than later.
        dynamicFormId = Objects.requireNonNull(getIntent().getExtras()).getString("dynamicFormId");
        dynamicSelectedDeviceId = Objects.requireNonNull(getIntent().getExtras()).getString("dynamicSelectedDeviceId");
        progressView = new ProgressView((FrameLayout) findViewById(R.id.root));
        progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);

        initActionBar();
        getDynamicFormBaseUrl();

    }

    private void getDynamicFormBaseUrl() {
        new QUsers(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this
        ).getDynamicFormBaseUrl(
                response -> {
                    // On an error response the method returns without loading any page.
                    if (response.error != null) {
                        return;
                    }

                    // The response value is JSON, and its "url" field is the base that the form
                    // query is appended to.
                    requestDynamicForm(response.value.get("url").asText());
                });
    }

    private void requestDynamicForm(String url) {
        WebView wv = (WebView) findViewById(R.id.dynamic_form_webView);
        // JavaScript must be on for the form page to run and to raise the alert handled below.
        wv.getSettings().setJavaScriptEnabled(true);
        Map<String, String> headers = new HashMap<>();
        // Tokens travel as request headers on this load rather than in the URL.
        headers.put("Authorization", "Bearer " + AuthenticationManager.accessToken(getApplicationContext()));
        headers.put("X-Refresh-Token", AuthenticationManager.refreshToken(getApplicationContext()));
        // Example: base B, skin s, form f and device d give B?skin=s&formId=f&automotorId=d.
        wv.loadUrl(url + "?skin=" + AppStateManager.getUserSkin() + "&formId=" + dynamicFormId + "&automotorId=" + dynamicSelectedDeviceId, headers);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Whatever message the page sends, the user sees the fixed success text. OK
                // dismisses the dialog and opens Home.
                new AlertDialog.Builder(DynamicFormActivity.this)
                        .setMessage(getString(R.string.dinamyc_forms_send_data_success))
                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(DynamicFormActivity.this, Home.class);
                                startActivity(intent);
                            }
                        })
                        .show();
                // Answers the page's alert at once. Returning true tells the WebView the alert is
                // handled, so its own dialog is not shown.
                result.cancel();
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires when the page finishes, hiding the progress view shown in onCreate.
                progressView.hide();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        Objects.requireNonNull(getSupportActionBar())
                .setHomeAsUpIndicator(R.drawable.icon_back);
        Objects.requireNonNull(getSupportActionBar())
                .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Every HTTP error shows its numeric status, and only a 401 also signs out.
        Toast.makeText(DynamicFormActivity.this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Persists the refreshed tokens so later requests read them from AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
