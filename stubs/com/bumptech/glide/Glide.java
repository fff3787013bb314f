package com.bumptech.glide;

import android.content.Context;

/**
 * Stand-in for Glide's entry point (the served glide jar needs androidx libraries that no registry
 * here serves): with(context) starts a request for that context.
 */
public class Glide {
    private Glide() {}

    public static RequestManager with(Context context) {
        // A null context is passed on here, unlike Glide, which throws on it at once.
        return new RequestManager(context);
    }
}
