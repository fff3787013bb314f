/*
 * Loads a url image into an ImageView off the main thread, decoding at full size with no
 * downsampling to the view, scale-type transformation or placeholder, unlike Glide.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Glide's RequestBuilder: into(view) fetches the url (HTTP or HTTPS) on a worker
 * thread and decodes it with BitmapFactory; back on the main thread it calls the listener and,
 * unless the listener returns true, sets the image (or the options' error drawable) on the view.
 * A later into() on the same view supersedes an earlier one. No cache is kept.
 */
public class RequestBuilder<TranscodeType> {
    private static final ExecutorService sourceExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "glide-source");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<ImageView, Target<?>> viewTargets = new WeakHashMap<>();

    private final Context context;
    private final String model;
    private RequestListener<TranscodeType> listener;
    private RequestOptions options;

    RequestBuilder(Context context, String model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Replaces earlier options, where Glide merges new options into those already set.
     */
    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /**
     * No main-thread check, unlike Glide, which throws when into(ImageView) runs off it.
     */
    public Target<TranscodeType> into(ImageView view) {
        Target<TranscodeType> target = new Target<TranscodeType>() {};
        viewTargets.put(view, target);
        sourceExecutor.execute(() -> {
            Drawable drawable = null;
            GlideException failure = null;
            try (InputStream in = new URL(model).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IOException("Not an image: " + model);
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            } catch (IOException | RuntimeException e) {
                failure = new GlideException("Failed to load resource", e);
            }
            Drawable resource = drawable;
            GlideException exception = failure;
            new Handler(Looper.getMainLooper()).post(() -> deliver(view, target, resource, exception));
        });
        return target;
    }

    @SuppressWarnings("unchecked")
    private void deliver(ImageView view, Target<TranscodeType> target, Drawable resource, GlideException failure) {
        if (viewTargets.get(view) != target) return;
        viewTargets.remove(view);
        if (failure == null) {
            if (listener == null || !listener.onResourceReady((TranscodeType) resource, model, target, DataSource.REMOTE, true)) {
                view.setImageDrawable(resource);
            }
        } else if ((listener == null || !listener.onLoadFailed(failure, model, target, true))
                && options != null && options.getErrorId() != 0) {
            view.setImageResource(options.getErrorId());
        }
    }
}
