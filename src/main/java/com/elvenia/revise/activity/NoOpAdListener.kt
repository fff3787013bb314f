/*
 * Completion listener for mobile ads SDK initialization that accepts the status and does nothing
 * with it.
 */
package com.elvenia.revise.activity

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal object NoOpAdListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(completionStatus: InitializationStatus) =
        Unit // the status is ignored
}
