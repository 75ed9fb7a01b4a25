package com.jalvomex.nadadering.doraemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file with an HTTP(S) GET, reporting progress to a listener. */
public final class Downloader {
    public interface DownloadListener {
        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error or an unacceptable content type is an IOException. A download stopped by the
     * listener or broken off leaves no partial file.
     */
    public static void download(String from, File to, String accept, Collection<String> unacceptable,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + from);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = listener.getBufferSize();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        if (listener.onProgress(progress)) {
                            return;
                        }
                        nextReport = progress + listener.getBufferSize();
                    }
                }
                complete = !listener.onProgress(progress);
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
