package com.elvenia.revise.activity

import com.elvenia.revise.callback.DoneCallback

// A DoneCallback that does nothing and returns null
class EmptyCallback internal constructor() : DoneCallback {
    /**
     * Returning null satisfies the Void? result without doing any work.
     */
    override fun onDone(): Void? { return null}
}
