package com.elvenia.revise.adapter;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.o.q;

public final class LoadListener implements com.bumptech.glide.q.e_2<Drawable>
{
    LoadListener()
    {
    }

    @Override
    public boolean a(Drawable resource,
                     Object model,
                     com.bumptech.glide.q.j.h_2<Drawable> target,
                     com.bumptech.glide.load.a dataSource,
                     boolean isFirstResource)
    {
        // Returning false lets Glide set the loaded drawable on the target itself.
        return false;
    }

    @Override
    public boolean b(q e, Object model, com.bumptech.glide.q.j.h_2<Drawable> target, boolean isFirstRecource)
    {
        // Returning false on failure lets Glide apply its own error handling to the target.
        return false;
    }
}
