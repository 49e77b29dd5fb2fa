/*
 * transform splits a link by hand into scheme, rest, query and fragment, then applies each flagged
 * step to its part before joining them again. Flag values are bits, so callers combine them with
 * "|". toExternal is the fixed combination that only normalises.
 */
package com.ixlerel.dev500880.app733542;

import android.net.Uri;

/**
 * Rewrites a link before it is handed to another app. The flags combine the steps below; the
 * website screen passes 5432 for phone, text and market links, 5418 for mail and map links and
 * 5383 for video links.
 */
public final class UriTransformer {

    /** "scheme://rest" becomes "scheme:rest". */
    static final int OPAQUE = 1;
    /** Raw spaces become %20. */
    static final int ENCODE_SPACES = 1 << 1;
    /** A video link keeps only its id: the v= parameter, or else the last path segment. */
    static final int VIDEO_ID = 1 << 2;
    /** The query stays; without this flag it is dropped. */
    static final int KEEP_QUERY = 1 << 3;
    /** Spaces, '-', '(' and ')' leave the part before the query, as in a phone number. */
    static final int STRIP_SEPARATORS = 1 << 4;
    /** The fragment is dropped. */
    static final int DROP_FRAGMENT = 1 << 5;
    /** A trailing '?' with nothing after it is dropped. */
    static final int DROP_EMPTY_QUERY = 1 << 8;
    /**
     * Only the scheme is lowered; the rest keeps its case.
     */
    static final int LOWER_CASE_SCHEME = 1 << 10;
    /**
     * Trimming happens before the scheme is split off, so leading spaces never become part of the
     * scheme.
     */
    static final int TRIM = 1 << 12;

    private UriTransformer() {}

    public static Uri transform(Uri uri, int flags) {
        String text = uri.toString();
        if ((flags & TRIM) != 0) {
            text = text.trim();
        }
        // The first colon splits off the scheme. Text without one gets an empty scheme and is
        // joined back without a colon.
        int colon = text.indexOf(':');
        String scheme = colon >= 0 ? text.substring(0, colon) : "";
        String rest = colon >= 0 ? text.substring(colon + 1) : text;
        if ((flags & LOWER_CASE_SCHEME) != 0) {
            scheme = scheme.toLowerCase();
        }
        String fragment = "";
        // The fragment is cut off before the query is searched, so a '?' inside a fragment stays
        // part of the fragment.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash);
            rest = rest.substring(0, hash);
        }
        String query = "";
        int question = rest.indexOf('?');
        if (question >= 0) {
            query = rest.substring(question);
            rest = rest.substring(0, question);
        }
        if ((flags & VIDEO_ID) != 0) {
            String id = UriHelper.queryParameter(query, "v");
            if (id == null) {
                String[] segments = rest.split("/");
                id = segments.length > 0 ? segments[segments.length - 1] : rest;
            }
            rest = id;
        }
        if ((flags & OPAQUE) != 0) {
            while (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        // Separators are removed only from the part before the query, so the query and fragment
        // keep theirs.
        if ((flags & STRIP_SEPARATORS) != 0) {
            rest = rest.replaceAll("[\\s()\\-]", "");
        }
        // Without KEEP_QUERY the query is always dropped; DROP_EMPTY_QUERY only matters when the
        // query is kept and is exactly "?".
        if ((flags & KEEP_QUERY) == 0 || ((flags & DROP_EMPTY_QUERY) != 0 && query.equals("?"))) {
            query = "";
        }
        if ((flags & DROP_FRAGMENT) != 0) {
            fragment = "";
        }
        String result = (scheme.isEmpty() ? "" : scheme + ":") + rest + query + fragment;
        // Spaces are encoded across the whole joined result, including the query and fragment.
        if ((flags & ENCODE_SPACES) != 0) {
            result = result.replace(" ", "%20");
        }
        return Uri.parse(result);
    }

    /** A link normalised for another app: trimmed, scheme in lower case, query kept. */
    public static Uri toExternal(Uri uri) {
        return transform(uri, TRIM | LOWER_CASE_SCHEME | KEEP_QUERY);
    }
}
