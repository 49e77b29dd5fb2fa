package com.ixlerel.dev500880.app733542;

/**
 * Ties an info request to one item and forwards its response to the host.
 */
final class Audioplayer_1589186652_89e99fd6e0$16 implements InfoRequest.Listener {
    final Audioplayer_1589186652_89e99fd6e0 host;
    final AudioItem item;

    Audioplayer_1589186652_89e99fd6e0$16(final Audioplayer_1589186652_89e99fd6e0 audioHost, final AudioItem audioItem) {
        this.host = audioHost;
        this.item = audioItem;
    }

    @Override
    public final void onResponse(final InfoResponse result) {
        this.host.onInfoResponse(this.item, result);
    }

    @Override
    public final void onStatus(final String html, final int statusCode) {
        // Only codes -3 and -1 store the returned text as the host's last error message. All other
        // codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.host.lastErrorMessage = html;
        }
    }
}
