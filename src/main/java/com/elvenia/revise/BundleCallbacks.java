package com.elvenia.revise;

import android.os.Bundle;

import com.livefront.bridge.SavedStateHandler;

public final class BundleCallbacks implements SavedStateHandler
{
    BundleCallbacks()
    {
    }

    @Override
    public void saveInstanceState(Object target, Bundle state)
    {
        // Forwards both bundle callbacks straight to f.a; this class keeps no state of its own.
        f.a.d(target, state);
    }

    @Override
    public void restoreInstanceState(Object target, Bundle state)
    {
        f.a.b(target, state);
    }
}
