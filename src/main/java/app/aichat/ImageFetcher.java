/*
 * Decides which image URLs may be fetched, then downloads and decodes them. loadBitmap calls
 * fetchImage, which refuses any URL isSafeHttpsUrl rejects and downloads a size-capped body over
 * one connection. The body is kept only if its leading bytes match a known image format.
 * loadBitmap then reads the dimensions and decodes at a power-of-two sample size, and every
 * failure becomes null rather than an exception.
 */
package app.aichat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.text.Regex;

/** Image URLs in replies: which ones may be loaded, and their download and decoding. */
public final class ImageFetcher {
    public static final ImageFetcher INSTANCE = new ImageFetcher();
    /** Markdown image {@code ![alt](url)}; group 1 is the URL. */
    public static final Regex imageMarkdownRegex = new Regex("!\\[[^\\]]*\\]\\((\\S+?)\\)");
    /** A bare https URL ending in an image file name. */
    public static final Regex imageUrlRegex = new Regex("https://[^\\s()<>\"']+?\\.(?:png|jpe?g|gif|webp)(?:\\?[^\\s()<>\"']*)?", kotlin.text.RegexOption.IGNORE_CASE);
    /**
     * Checked while reading, so an oversized body is abandoned before it is fully buffered.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;

    private ImageFetcher() {
    }

    /** Only absolute https URLs with a host. */
    public static boolean isSafeHttpsUrl(String url) {
        // Blank input and the literal word null are rejected before parsing; later steps use the
        // trimmed URL.
        if (url == null || url.trim().length() == 0 || url.equals("null")) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url.trim());
            String host = uri.getHost();
            // The scheme check ignores case, so an upper-case HTTPS scheme passes, while a URL
            // whose host is missing or blank fails.
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && host.trim().length() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Downloads and decodes an image with its longer side at most maxSide; null on any failure. Not for the main thread. */
    public static Bitmap loadBitmap(String url, int maxSide) {
        SafeImageAsset asset = fetchImage(url);
        if (asset == null) {
            return null;
        }
        byte[] bytes = asset.bytes;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the dimensions are read into bounds; no pixel memory is
        // allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sample = 1;
        // Doubles the sample until the longer side fits: a 3000x2000 image with maxSide 1024 tries
        // 3000, then 1500, then 750, ending at sample 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is divided by the sample, so the example above decodes to about 750x500.
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** Downloads an image; null unless it is a PNG, JPEG, WebP or GIF. */
    public static SafeImageAsset fetchImage(String url) {
        if (!isSafeHttpsUrl(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            // Timeouts are in milliseconds: 8 s to connect and 20 s for each read.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx answer fails the status check and only the URL
            // checked above is contacted.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the stream even on the early return for an oversized body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Checked after each write, so at most one buffer beyond the limit is read
                    // before giving up.
                    if (out.size() > MAX_BYTES) {
                        return null;
                    }
                }
            }
            byte[] bytes = out.toByteArray();
            // The type comes from the content's leading bytes, not from the URL or a response
            // header.
            String mimeType = mimeTypeOf(bytes);
            return mimeType == null ? null : new SafeImageAsset(bytes, mimeType);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares the first bytes against four fixed signatures; input shorter than a signature or
     * matching none gives null.
     */
    private static String mimeTypeOf(byte[] b) {
        if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "image/gif";
        }
        return null;
    }
}
