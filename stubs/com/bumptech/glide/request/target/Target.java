package com.bumptech.glide.request.target;

/** Stand-in for Glide's Target: the place one load goes to (here, one into() on an ImageView). */
public interface Target<R> {
}
