package com.bumptech.glide.load;

/** Stand-in for Glide's DataSource: where a loaded image came from (always fetched: no cache). */
public enum DataSource {
    REMOTE
}
