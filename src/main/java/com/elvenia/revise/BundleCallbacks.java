package com.elvenia.revise;

import android.os.Bundle;

import com.livefront.bridge.SavedStateHandler;

import icepick.Icepick;

public final class BundleCallbacks implements SavedStateHandler
{
    BundleCallbacks()
    {
    }

    @Override
    public void saveInstanceState(Object target, Bundle state)
    {
        // Forwards both bundle callbacks straight to Icepick; this class keeps no state of its own.
        Icepick.saveInstanceState(target, state);
    }

    @Override
    public void restoreInstanceState(Object target, Bundle state)
    {
        Icepick.restoreInstanceState(target, state);
    }
}
