/*
 * Downloads one URL into a file: it rejects non-2xx replies and listed content types, streams the
 * body into a sibling ".part" file, and renames that to the target only when the whole body
 * arrived uncancelled. The listener gets the total size first, then onProgress calls about every
 * getUpdateStep bytes plus one final call, any of which can cancel. A cancelled download returns
 * normally after deleting the partial file.
 */
package dev.bravevex.sixninemusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP into a file, reporting progress to a listener that can cancel it. */
public final class DownloadManager
{
    public interface DownloadListener
    {
        int getUpdateStep();

        void setTotalBytes(long totalBytes);

        // Returns true when the download is cancelled.
        boolean onProgress(long progressBytes);
    }

    public static void download(String uri, File to, String accept, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException(code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            // Parameters are cut off and the type lower-cased before lookup, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg"; entries must be lower case to match.
            if (type != null && unacceptableMimeTypes != null
                && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type: " + type);

            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());

            File temp = new File(to.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                long total = 0;
                long next = listener.getUpdateStep();
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a step of 65536 and full 8192-byte reads, the first report comes at
                    // 65536 bytes and the next at 131072; with shorter reads it comes at the first
                    // total past each mark.
                    if (total >= next)
                    {
                        cancelled = listener.onProgress(total);
                        next = total + listener.getUpdateStep();
                    }
                }
                // This last call reports the full total, even if that total was just reported, and
                // can still cancel a finished download.
                complete = !cancelled && !listener.onProgress(total);
            }
            finally
            {
                // Any exception or cancellation deletes the partial file; the target is touched
                // only by the rename below.
                if (!complete)
                    temp.delete();
            }

            if (complete && !temp.renameTo(to))
                throw new IOException("Unable to move " + temp + " to " + to);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
