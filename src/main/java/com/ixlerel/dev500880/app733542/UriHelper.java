/*
 * Holds static checks and string conversions that the website screen and UriTransformer apply to
 * links; none of them keeps any state.
 */
package com.ixlerel.dev500880.app733542;

import android.net.Uri;

/**
 * Reads links for the website screen.
 */
public final class UriHelper {

    /** The scheme of links to the app's own screens, as the website screen replays them. */
    static final String INTERNAL_SCHEME = "andromo";
    static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {}

    /** A link to one of the app's screens: internal-scheme://ScreenClass/optional/page. */
    public static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Links the WebView itself can show. */
    public static boolean isLoadable(Uri uri) {
        // A missing scheme becomes the empty string, so relative or schemeless links are never
        // loadable.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("file");
    }

    /** The link without its scheme, for messages: "example.com/a" or "+15550100". */
    public static String displayName(Uri uri) {
        String part = uri.getEncodedSchemeSpecificPart();
        if (part == null) {
            return uri.toString();
        }
        while (part.startsWith("/")) {
            part = part.substring(1);
        }
        return part;
    }

    /** The link trimmed, with "scheme://x" written as "scheme:x", as dialers expect. */
    public static Uri cleaned(Uri uri) {
        String text = uri.toString().trim();
        String scheme = uri.getScheme();
        if (scheme != null && text.startsWith(scheme + "://")) {
            text = scheme + ":" + text.substring(scheme.length() + 3);
        }
        return Uri.parse(text);
    }

    /** Decoded, and cut to MAX_DISPLAY_LENGTH characters with an ellipsis. */
    public static String formatForDisplay(String text) {
        String decoded = Uri.decode(text);
        // The cut keeps 59 characters plus the ellipsis, so the result never exceeds 60
        // characters; decoding happens first, so escapes do not count toward the length.
        return decoded.length() > MAX_DISPLAY_LENGTH ? decoded.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : decoded;
    }

    /** A parameter of a query such as "?v=abc&t=1", or null when it has none. */
    static String queryParameter(String query, String name) {
        // The dummy host makes the text a hierarchical URI that Uri can read the query from. The
        // query must start with "?", and an empty one returns null.
        return Uri.parse("http://query/" + query).getQueryParameter(name);
    }
}
