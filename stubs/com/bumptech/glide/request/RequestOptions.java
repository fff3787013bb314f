package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Stand-in for Glide's RequestOptions: error(id) is the drawable shown when a load fails; the
 * disk cache strategy is accepted, but the stand-in keeps no cache.
 */
public class RequestOptions {
    private int errorId;

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public int getErrorId() {
        return errorId;
    }
}
