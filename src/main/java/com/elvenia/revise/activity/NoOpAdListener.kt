package com.elvenia.revise.activity

import com.google.android.gms.ads.z.b_2
import com.google.android.gms.ads.z.c_2

/**
 * A single shared instance, since the listener holds no state.
 */
internal object NoOpAdListener : c_2 {
    override fun a(completionStatus: b_2) =
        Unit // the status is ignored
}
