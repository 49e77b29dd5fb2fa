/*
 * Turns links into intents: an external view of a URL, a compose-message intent from an sms-style
 * link, and an in-app screen found by class name from the link's host. Only openUrl and
 * openInternalLink start anything; buildSmsIntent returns its intent for the caller to start.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents of the website screen's links.
 */
public final class IntentLauncher {

    static final String EXTRA_NAVIGATION_PAGE = "com.ixlerel.dev500880.app733542.NAVIGATION_PAGE";

    private IntentLauncher() {}

    /** Views the URL in another app; ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Android requires a new task when an activity is started from a context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A message to the link's number, with its body= text. */
    public static Intent buildSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        // For the part "555?body=hi" the number is "555", and "?body=hi" goes to
        // UriHelper.queryParameter to look up the body value.
        int question = part.indexOf('?');
        String number = question >= 0 ? part.substring(0, question) : part;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        String body = question >= 0 ? UriHelper.queryParameter(part.substring(question), "body") : null;
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the screen the link's host names, with the link's path as the page to show. Returns
     * false when the host names no screen of this app.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        try {
            // The host is taken as a simple class name in this package, e.g. host
            // Website_1589187010_6d09b88230 with path "/about" opens that activity with the page
            // "/about".
            Class<?> target = Class.forName(IntentLauncher.class.getPackage().getName() + "." + screen);
            // A class that exists but is not an Activity is refused rather than started.
            if (!Activity.class.isAssignableFrom(target)) {
                return false;
            }
            Intent intent = new Intent(activity, target);
            String page = uri.getPath();
            // A path of "/" or none carries no page extra.
            if (page != null && page.length() > 1) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
