// Stand-in for Glide's com.bumptech.glide.RequestBuilder (its AAR needs AndroidX, which is not
// served): loads an image off the main thread (http(s) URLs over the network; content, file and
// android.resource URIs and file paths from local storage), optionally crops it to a circle, and
// shows it in an ImageView, with a placeholder while loading and an error drawable on failure.
// A newer load or a clear of the same view cancels the older one. Without caching or animation.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<TranscodeType> {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-standin-loader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<View, Object> ACTIVE = new WeakHashMap<>();

    private final Context context;
    private final String model;
    private int placeholderId;
    private int errorId;
    private boolean circleCrop;

    RequestBuilder(Context context, String model) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.model = model;
    }

    public RequestBuilder<TranscodeType> circleCrop() {
        circleCrop = true;
        return this;
    }

    public RequestBuilder<TranscodeType> placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestBuilder<TranscodeType> error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /** The stand-in never animates, so this only keeps the chain. */
    public RequestBuilder<TranscodeType> dontAnimate() {
        return this;
    }

    static boolean cancel(View view) {
        synchronized (ACTIVE) {
            return ACTIVE.remove(view) != null;
        }
    }

    /**
     * Calls from a background thread are not rejected here, unlike Glide, which throws when into
     * is called off the main thread.
     */
    public void into(ImageView view) {
        Object request = new Object();
        synchronized (ACTIVE) {
            ACTIVE.put(view, request);
        }
        if (placeholderId != 0) view.setImageResource(placeholderId);
        LOADER.execute(() -> {
            Bitmap bitmap = decode();
            MAIN.post(() -> {
                synchronized (ACTIVE) {
                    if (ACTIVE.get(view) != request) return;
                    ACTIVE.remove(view);
                }
                if (bitmap != null) {
                    view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
                } else if (errorId != 0) {
                    view.setImageResource(errorId);
                }
            });
        });
    }

    /**
     * The image is decoded at full size with no downsampling to the view, and circle cropping
     * applies to that full bitmap, unlike Glide, which by default scales to the target size first.
     */
    private Bitmap decode() {
        if (model == null || model.isEmpty()) return null;
        try (InputStream in = open()) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap != null && circleCrop ? circle(bitmap) : bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private InputStream open() throws IOException {
        Uri uri = Uri.parse(model);
        String scheme = uri.getScheme();
        if (scheme == null) return new FileInputStream(model);
        if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(model).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix shift = new android.graphics.Matrix();
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
