/*
 * Google account sign-in for the download screen. Google's sign-in page runs in the WebView; once
 * the user has signed in, the page leaves an oauth_token cookie, which PlayClient.signIn trades for
 * the account's store session while the working overlay shows. The screen then finishes with
 * RESULT_OK; a failed exchange shows the page again with the reason.
 */
package org.zenlavel.launcher.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.play.PlayClient;
import org.zenlavel.launcher.core.play.PlayException;

/**
 * exchanging keeps the token exchange to one at a time, because onPageFinished runs for every page
 * and may see the cookie more than once.
 */
public class GoogleLoginActivity extends Activity {
    private static final String SIGN_IN_URL = "https://accounts.google.com/EmbeddedSetup";

    private ProgressBar progress;
    private TextView status;
    private WebView web;
    private View working;
    private boolean exchanging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_login);
        MaterialButton back = findViewById(R.id.google_login_back);
        progress = findViewById(R.id.google_login_progress);
        status = findViewById(R.id.google_login_status);
        web = findViewById(R.id.google_login_web);
        working = findViewById(R.id.google_login_working);
        back.setIconResource(R.drawable.ic_close);
        back.setContentDescription(getString(R.string.cancel));
        back.setOnClickListener(view -> finish());
        status.setText(R.string.google_login_prompt);
        // Clearing cookies at start stops an oauth_token left from an earlier attempt from
        // starting an exchange before the user signs in.
        CookieManager.getInstance().removeAllCookies(null);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // The cookie is looked up for the finished page's URL, so the token is found only
                // once a page whose cookies hold it finishes loading.
                String token = cookie(CookieManager.getInstance().getCookie(url), "oauth_token");
                if (token != null) exchange(token);
            }
        });
        web.loadUrl(SIGN_IN_URL);
    }

    private void exchange(String token) {
        // Set and cleared only on the UI thread, so it needs no locking.
        if (exchanging) return;
        exchanging = true;
        working.setVisibility(View.VISIBLE);
        web.setVisibility(View.GONE);
        status.setText(R.string.google_login_working);
        // signIn makes blocking network calls, so it runs on its own thread.
        new Thread(() -> {
            PlayException failure = null;
            try {
                PlayClient.signIn(getApplicationContext(), token);
            } catch (PlayException e) {
                failure = e;
            }
            // Copies the result into an effectively final local that the UI lambda can capture.
            PlayException error = failure;
            runOnUiThread(() -> {
                // signIn has already stored the session on success, so a screen closed during the
                // exchange still leaves the account signed in, just without a result.
                if (isFinishing() || isDestroyed()) return;
                exchanging = false;
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // The cookie is cleared before the page reloads; otherwise the same token would be
                // found again at once and the failed exchange would repeat.
                CookieManager.getInstance().removeAllCookies(null);
                working.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                status.setText(getString(R.string.google_login_failed, error.getMessage()));
                web.loadUrl(SIGN_IN_URL);
            });
        }, "google-login").start();
    }

    /**
     * For example, "a=1; oauth_token=xyz" gives "xyz". The value is returned as stored, without
     * decoding.
     */
    private static String cookie(String cookies, String name) {
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String pair = part.trim();
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }
}
