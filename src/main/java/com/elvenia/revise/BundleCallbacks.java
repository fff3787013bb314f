package com.elvenia.revise;

import android.os.Bundle;

import d.c.a.d_2;

public final class BundleCallbacks implements d_2
{
    BundleCallbacks()
    {
    }

    @Override
    public void a(Object target, Bundle state)
    {
        // Forwards both bundle callbacks straight to f.a; this class keeps no state of its own.
        f.a.d(target, state);
    }

    @Override
    public void b(Object target, Bundle state)
    {
        f.a.b(target, state);
    }
}
