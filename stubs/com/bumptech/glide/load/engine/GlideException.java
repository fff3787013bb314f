package com.bumptech.glide.load.engine;

/** Stand-in for Glide's GlideException: why a load failed, with the fetch or decode error as cause. */
public final class GlideException extends Exception {
    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
