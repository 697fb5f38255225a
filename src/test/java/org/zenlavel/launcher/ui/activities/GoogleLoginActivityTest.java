package org.zenlavel.launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.play.PlayClient;
import org.zenlavel.launcher.core.play.PlayStore;
import org.zenlavel.standin.HttpsStandIn;

/** Signing in: the sign-in page's oauth_token is traded for a store session through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        HttpsStandIn.start(tmp.getRoot());
        PlayStore.serve(tmp.getRoot(), 972109003, "1.21.90.3", false);
    }

    @After
    public void tearDown() {
        HttpsStandIn.stop();
    }

    @Test
    public void theSignInPageCookieSignsIn() throws Exception {
        Activity activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.google_login_web);
        assertEquals("https://accounts.google.com/EmbeddedSetup", shadowOf(web).getLastLoadedUrl());
        // Calls the page-finished callback directly, as the web view would; with no token cookie
        // set yet, the activity keeps waiting.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://accounts.google.com/EmbeddedSetup");
        assertFalse(activity.isFinishing());

        // The cookie goes on the accounts host before the next page finishes, which is when the
        // activity reads it.
        CookieManager.getInstance().setCookie("https://accounts.google.com", "oauth_token=oauth2_4/any");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://accounts.google.com/signin/done");
        // Waits until the activity finishes before checking the stored session, result code and
        // account.
        PlayStore.await(activity::isFinishing);
        assertTrue(PlayClient.isSignedIn(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("player@example.com", PlayClient.account(activity));
    }
}
