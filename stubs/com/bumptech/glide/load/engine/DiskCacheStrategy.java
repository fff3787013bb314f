package com.bumptech.glide.load.engine;

/** Stand-in for Glide's DiskCacheStrategy: the AUTOMATIC choice the app passes (no cache is kept). */
public final class DiskCacheStrategy {
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy();

    private DiskCacheStrategy() {}
}
