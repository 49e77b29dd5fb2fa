/*
 * Streams an HTTP response into a ".part" file beside the target and renames it into place only
 * after the body has been read to its end. The callback chooses the buffer size, receives the
 * total length and each running byte count, and can stop the copy from onProgress. A non-2xx code,
 * a listed MIME type or a failed rename raises IOException, and the connection is disconnected on
 * every path.
 */
package com.ixlerel.dev500880.app733542;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection. The file appears only once the download is
 * whole; a cancelled or failed download leaves none.
 */
public final class FileDownloadEngine {

    public interface DownloadCallback {
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileDownloadEngine() {}

    public static void download(String fromUri, File toFile, String acceptMimeTypes,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptMimeTypes != null && acceptMimeTypes.length() > 0) {
                connection.setRequestProperty("Accept", acceptMimeTypes);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the class of the code, so 200 to 299 pass and e.g. 304
            // or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", and a missing header gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length, and the callback
            // receives that as is.
            callback.setTotalBytes(connection.getContentLengthLong());
            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The partial copy lives under a separate name, so an interrupted run never leaves a
            // short file at toFile.
            File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[Math.min(callback.getBufferSize(), 65536)];
                long total = 0;
                // The loop ends at end of stream or right after the chunk for which onProgress
                // returned true; that chunk is already written when the part file is deleted.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    cancelled = callback.onProgress(total);
                }
            }
            if (cancelled) {
                partFile.delete();
            } else if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Cannot write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
