/*
 * Lets Glide handle each image load in its usual way. Both callbacks return false, which tells
 * Glide to put the loaded drawable, or the error drawable on failure, into the target itself. It
 * keeps no state.
 */
package com.elvenia.revise.adapter;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.GlideException;

public final class LoadListener implements com.bumptech.glide.request.RequestListener<Drawable>
{
    LoadListener()
    {
    }

    @Override
    public boolean onResourceReady(Drawable resource,
                     Object model,
                     com.bumptech.glide.request.target.Target<Drawable> target,
                     com.bumptech.glide.load.DataSource dataSource,
                     boolean isFirstResource)
    {
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstRecource)
    {
        return false;
    }
}
