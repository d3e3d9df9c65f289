/*
 * Downloads an image by URL over a shared HTTP client, optionally scales and center-crops it to a
 * requested size, and keeps it as JPEG bytes in a shared 100-entry LRU cache keyed by URL. All
 * instances share static state: the byte cache, the set of URLs being downloaded, and a map of
 * URLs that produced no bitmap. onPreExecute marks the URL as downloading. doInBackground returns
 * a cached copy or fetches and decodes a new one. onPostExecute delivers a non-null bitmap or
 * records the failure, then clears the mark. After two recorded failures, doInBackground no longer
 * fetches that URL.
 */
package com.google.android.ytremote.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.youtube.cache.Cache;
import com.google.android.youtube.cache.InMemoryLruCache;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A task to retrieve and store thumbnails information used by list icons.
 */
public final class RetrieveThumbnailTask extends RcAsyncTask<Void, Void, Bitmap> {

    /**
     * Interface used to return loaded bitmap to
     * the initiator of the task.
     */
    public interface ThumbnailLoadedListener {
        /**
         * Invoked on the main thread with the loaded bitmap.
         */
        public void onThumbnailLoaded(Bitmap thumbnailUri);
    }

    /**
     * Scaling is skipped unless the image is larger than the requested size by more than this many
     * pixels in at least one dimension.
     */
    private final static int MIN_SCALE_DELTA = 5;
    /**
     * Compared against the declared length of the compressed response, not the decoded pixel size,
     * to decide how much to subsample.
     */
    private static final long MAX_BITMAP_SIZE_BYTES = 100000;
    /**
     * Failure record per URL: ONE after the first failed load, TWO after any later one; TWO makes
     * doInBackground refuse the URL.
     */
    private static Map<String, ThumbnailError> badThumbnails =
        Collections.synchronizedMap(new HashMap<String, ThumbnailError>());

    private enum ThumbnailError {
        ONE,
        TWO
    }

    private final String thumbnailUrl;
    private final ThumbnailLoadedListener callback;
    private final int desiredWidth;
    private final int desiredHeight;

    private static final DefaultHttpClient httpClient = HttpUtil.getThreadSafeClient();

    /**
     * Holds re-encoded JPEG bytes rather than Bitmap objects, so getFromCache decodes a new Bitmap
     * on each hit.
     */
    private static final Cache<String, byte[]> thumbnailsCache =
        new InMemoryLruCache<String, byte[]>(100);
    private static final Set<String> downloadingThumbnails =
        Sets.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final String LOG_TAG = RetrieveThumbnailTask.class.getCanonicalName();

    /**
     * Returns the thumbnail from the in memory cache or null if one is not cached yet.
     */
    @Nullable
    public static Bitmap getFromCache(String url){
        Bitmap bitmap = null;
        // A null or empty URL, and an empty byte array, all count as cache misses.
        if (!TextUtils.isEmpty(url)) {
            byte[] compressedImage = thumbnailsCache.get(url);
            if (compressedImage != null && compressedImage.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(compressedImage, 0, compressedImage.length);
            }
        }
        return bitmap;
    }

    public static Bitmap getFromCache(Uri url){
        // Null or the Uri.EMPTY instance returns null without a lookup; any other Uri is looked up
        // by its string form.
        if (url == null || url == Uri.EMPTY){
            return null;
        } else {
            return getFromCache(url.toString());
        }
    }

    public static boolean isDownloading(String url){
        return downloadingThumbnails.contains(url);
    }

    public RetrieveThumbnailTask(String thumbnailUrl, ThumbnailLoadedListener callback, int desiredWidth, int desiredHeight) {
        super("Retrieve thumbnail");
        this.thumbnailUrl = thumbnailUrl;
        this.callback = Preconditions.checkNotNull(callback);
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // This early return still reaches onPostExecute with null, which records a failure under
        // the null key.
        if (thumbnailUrl == null) {
            Log.w(LOG_TAG, "Attempting to download a null url. Refusing to do so.");
            return null;
        }
        // After one failure the URL is still tried again; only the second recorded failure blocks
        // it.
        if (ThumbnailError.TWO == badThumbnails.get(thumbnailUrl)) {
            Log.w(LOG_TAG, "Thumbnail " + thumbnailUrl + " is marked as bad. Not downloading.");
            return null;
        }

        // A cache hit skips the network and the rescaling, because the cached bytes were stored
        // after any scaling.
        Bitmap result = getFromCache(thumbnailUrl);
        // Download the item if not cached already.
        if (result == null) {
            HttpResponse response = null;
            InputStream instream = null;
            HttpEntity entity = null;
            try {
                HttpGet request = new HttpGet(thumbnailUrl);
                response = httpClient.execute(request);
                entity = response.getEntity();
                // A failure before the stream is open, including a null entity, is logged and
                // returns null after releasing any entity that was obtained.
                instream = entity.getContent();
            } catch (Exception e){
                Log.e(LOG_TAG, "Failed to download thumbnail for: " + thumbnailUrl, e);
                try {
                    if (entity != null) {
                        entity.consumeContent();
                    }
                } catch (IOException e1){}
                return null;
            }

            try {
                // allow the pixels to be purged when low on memory
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = false;

                // Downsample large responses
                int sampleSize = 1;
                // A zero or negative length, which the HTTP library uses for an unknown size,
                // skips subsampling entirely.
                long length = entity.getContentLength();
                if (length > 0){
                    // The sample size doubles until length divided by it is at most
                    // MAX_BITMAP_SIZE_BYTES; for example, 350000 bytes gives 350000, 175000, then
                    // 87500, so sampleSize ends at 4.
                    while (length/sampleSize > MAX_BITMAP_SIZE_BYTES){
                        sampleSize *= 2;
                    }
                }
                if (sampleSize > 1){
                    Log.w(LOG_TAG,
                            "Warning: very large bitmap size for: " + thumbnailUrl + ". Sampling with " + sampleSize);
                    // With inSampleSize 4, the decoder keeps one pixel in four along each side, a
                    // sixteenth of the pixel count.
                    options.inSampleSize = sampleSize;
                }

                // Decode stream to Bitmap
                Bitmap raw = BitmapFactory.decodeStream(instream, null, options);
                // decodeStream returns null for data it cannot decode; onPostExecute then records
                // a failure.
                if (raw == null) {
                    Log.w(LOG_TAG, "Error while decoding bitmap stream");
                    return null;
                }
                result = raw;
                if (needsScaling(raw)) {
                    result = scaleAndCrop(raw);
                    // The raw bitmap is recycled only when a different bitmap replaced it, since
                    // the Bitmap factory methods can return their source unchanged.
                    if (raw != result) {
                        raw.recycle();
                    }
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The cache keeps only these JPEG bytes at quality 75; the returned Bitmap is the
                // uncompressed one, and JPEG drops any transparency in the cached copy.
                result.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] bitmapContents = bos.toByteArray();
                thumbnailsCache.put(thumbnailUrl, bitmapContents);

            } catch (OutOfMemoryError oome){
                Log.e(LOG_TAG, "Out of memory while retrieving thumbnail." +
                        " Releasing thumbnail cache and invoking Garbage Collection", oome);
                // Out of memory empties the whole byte cache, requests garbage collection and
                // returns null, which onPostExecute records as a failure.
                thumbnailsCache.clear();
                System.gc();
                return null;
            } finally {
                // Runs on every path after the stream was opened, including the early return for
                // an undecodable image, so the connection's content is always released.
                try {
                    if (instream != null) {
                        instream.close();
                    }
                    if (entity != null) {
                        entity.consumeContent();
                    }
                } catch (IOException e){}
            }
        }

        return result;
    }

    @Override
    protected void onError(ResponseStatus response) {
        if (thumbnailUrl != null) {
            downloadingThumbnails.remove(thumbnailUrl);
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            callback.onThumbnailLoaded(result);
        } else {
            // The first failure stores ONE and any later failure stores TWO; a later success does
            // not clear an earlier ONE.
            if (badThumbnails.containsKey(thumbnailUrl)) {
                badThumbnails.put(thumbnailUrl, ThumbnailError.TWO);
            } else {
                badThumbnails.put(thumbnailUrl, ThumbnailError.ONE);
            }
        }
        if (thumbnailUrl != null) {
            downloadingThumbnails.remove(thumbnailUrl);
        }
    }

    @Override
    protected void onPreExecute() {
        // A null URL is never added to the downloading set, so isDownloading never reports it.
        if (thumbnailUrl != null) {
            downloadingThumbnails.add(thumbnailUrl);
        }
    }

    /**
     * Both requested dimensions must be positive. For example, a request for 100x100 on a 200x150
     * image needs scaling because 100 < 200 - 5.
     */
    private boolean needsScaling(Bitmap raw) {
        return desiredWidth > 0 && desiredHeight > 0
                && (desiredWidth < raw.getWidth() - MIN_SCALE_DELTA
                        || desiredHeight < raw.getHeight() - MIN_SCALE_DELTA);
    }

    /**
     * Scales by the larger of the two ratios so both sides cover the target, then crops the
     * centered overflow. For example, a 400x200 image with a 100x100 request gives sx 0.25 and sy
     * 0.5, so s is 0.5 and the image scales to 200x100. The width overflows, so left is 50 and the
     * crop takes 100x100 from (50, 0).
     */
    private Bitmap scaleAndCrop(Bitmap raw) {
        float sx = (float) desiredWidth / raw.getWidth();
        float sy = (float) desiredHeight / raw.getHeight();
        float s = Math.max(sx, sy);
        int sw = (int) Math.ceil(raw.getWidth() * s);
        int sh = (int) Math.ceil(raw.getHeight() * s);
        Bitmap scaled = Bitmap.createScaledBitmap(raw, sw, sh, false);
        int left = 0;
        int top = 0;
        // Only one offset is set; when width overflows, any extra height left by rounding up is
        // cropped from the bottom, since top stays 0.
        if (sw > desiredWidth) {
            left = (sw - desiredWidth) / 2;
        } else if (sh > desiredHeight) {
            top = (sh - desiredHeight) / 2;
        }
        return Bitmap.createBitmap(scaled, left, top, desiredWidth, desiredHeight);
    }
}
