/*
 * Tests Website_1589187010_6d09b88230 by calling its WebViewClient and WebChromeClient straight
 * through Robolectric's WebView shadow, which loads no page itself. Each test builds a fresh
 * screen; follow() hands a link to shouldOverrideUrlLoading and returns the activity intent that
 * caused, while loaded() reads the URL the screen last asked its WebView to load. Together they
 * check the start page and refresh indicator, how each link scheme is rewritten, missing-app
 * toasts, path checks, renderer loss, retry after an error and geolocation prompts.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The screen's asset folder; with no page extra it loads index.html from here.
     */
    private static final String PAGES = "file:///android_asset/Website_1589187010_6d09b88230";

    private static Website_1589187010_6d09b88230 open(Intent intent) {
        return Robolectric.buildActivity(Website_1589187010_6d09b88230.class, intent).setup().get();
    }

    private static Website_1589187010_6d09b88230 open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Website_1589187010_6d09b88230.class));
    }

    private static String loaded(Website_1589187010_6d09b88230 screen) {
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    /** Follows a link as the WebView would, and returns the intent the screen started, if any. */
    private static Intent follow(Website_1589187010_6d09b88230 screen, String url) {
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // Every link given here must be taken over by the screen; the result is null when nothing
        // was started.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theContentPageLoadsWithProgressUntilItIsFinished() {
        Website_1589187010_6d09b88230 screen = open();
        assertEquals(PAGES + "/index.html", loaded(screen));
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes.
        client.onPageStarted(screen.webView, PAGES + "/index.html", null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(screen.webView, PAGES + "/index.html");
        assertFalse(screen.refreshItem.isActionViewExpanded());
    }

    @Test
    public void eachKindOfLinkGoesToTheAppItNames() {
        Website_1589187010_6d09b88230 screen = open();
        Intent dial = follow(screen, "tel://+1 555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // The number is cleaned the same way under smsto:, and the body query moves into the
        // sms_body extra.
        Intent sms = follow(screen, "sms:+1 555 0100?body=Hi");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("Hi", sms.getStringExtra("sms_body"));

        // The fragment #x is dropped and spaces are encoded as %20.
        assertEquals("mailto:info@example.com?subject=Hello%20there", follow(screen, "mailto:info@example.com?subject=Hello there#x").getDataString());
        assertEquals("geo:0,0?q=Main%20Street", follow(screen, "geo:0,0?q=Main Street").getDataString());
        assertEquals("market://details?id=com.example", follow(screen, "market://details?id=com.example").getDataString());
        assertEquals("vnd.youtube:abc123", follow(screen, "vnd.youtube://www.youtube.com/watch?v=abc123").getDataString());

        Intent internal = follow(screen, "andromo://Audioplayer_1589186652_89e99fd6e0");
        assertEquals(Audioplayer_1589186652_89e99fd6e0.class.getName(), internal.getComponent().getClassName());

        Intent page = follow(screen, "andromo://Website_1589187010_6d09b88230/about.html");
        assertEquals(PAGES + "/about.html", loaded(open(page)));

        // about:blank replays the last link, sending a special one out again.
        assertEquals("vnd.youtube:abc123", follow(screen, "vnd.youtube:abc123").getDataString());
        assertEquals("vnd.youtube:abc123", follow(screen, "about:blank").getDataString());
        // A page inside the asset folder is not taken over, so the WebView loads it.
        assertFalse(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, PAGES + "/about.html"));
    }

    @Test
    public void withoutAnAppForALinkTheScreenSaysSo() {
        Website_1589187010_6d09b88230 screen = open();
        // With activity checking on, starting an intent no activity resolves throws
        // ActivityNotFoundException, so the screen shows its toast and no intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(follow(screen, "tel:5550100"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        assertNull(follow(screen, "mailto:info@example.com"));
        assertEquals("No email client is configured", ShadowToast.getTextOfLatestToast());
        // A screen name that resolves to no activity of the app gives this toast.
        assertNull(follow(screen, "andromo://NoSuchScreen"));
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatClimbsOutOfTheScreensFolderIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website_1589187010_6d09b88230.class)
                .putExtra("com.ixlerel.dev500880.app733542.NAVIGATION_PAGE", "/../secret.html");
        assertEquals(PAGES + "/index.html", loaded(open(intent)));
    }

    @Test
    public void backAfterThePageRendererIsGoneLeavesTheScreen() {
        Website_1589187010_6d09b88230 screen = open();
        // Returning true reports the lost renderer as handled; the screen drops its WebView, and
        // Back is still consumed with no view left.
        assertTrue(shadowOf(screen.webView).getWebViewClient().onRenderProcessGone(screen.webView, null));
        assertNull(screen.webView);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void aFailedPageOffersRetry() {
        Website_1589187010_6d09b88230 screen = open();
        WebView view = screen.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://example.com/", null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/");
        // The failed page is replaced by about:blank and a dialog offers retry; its positive
        // button reloads the failed URL once posted work runs.
        assertEquals("about:blank", loaded(screen));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", loaded(screen));
    }

    @Test
    public void locationIsRefusedWhileOffAndOtherwiseFollowsThePermissionResult() throws Exception {
        Website_1589187010_6d09b88230 screen = open();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + "=" + allow);
        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertEquals("https://maps.example=false", answers.get(0));

        // geolocationEnabled is switched on by reflection; while it was off, the prompt was
        // answered false with no permission request.
        java.lang.reflect.Field enabled = Website_1589187010_6d09b88230.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(screen, true);
        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Request code 1 answered with both location permissions granted (0 is PERMISSION_GRANTED)
        // makes the screen allow the origin.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, new int[] {0, 0});
        assertEquals("https://maps.example=true", answers.get(1));
    }
}
