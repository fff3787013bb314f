package com.elvenia.revise.paper

import android.os.Bundle
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.model.PaperData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class PaperFragment : BaseFragment() {

    /*
     * Confirm end paper
     */
    private fun endPaper(keepOpen: Boolean) {
        // prepareEndPaper runs on a background thread, and the exit request is sent only after it
        // returns, so anything it prepares is ready before the request goes out.
        GlobalScope.launch {
            prepareEndPaper()

            // Send exit papers
            withContext(Dispatchers.Main){
                // Throws if the fragment is detached or paperData is null; when keepOpen is true
                // the API gets false as its close flag.
                PaperApi.INSTANCE.exitPaper(context!!, MainActivity.currentUser().userId, MainActivity.currentUser().accessToken, paperData!!.paperId,
                    !keepOpen, object: DataCallback {
                        override fun onData(request: ApiRequest): Void? {
                            handleEndPaperResponse(keepOpen, request)
                            return null
                        }
                    })
            }
        }
    }

    /*
     * Show paper complete and take to review
     */
    class ShowPaperCallback(private val paperData: PaperData?) : DoneCallback {
        override fun onDone(): Void? {
            // Show interstitial
            currentActivity()?.showInterstitial()

            // Create fragment
            val fragment = ReviewFragment()
            val bundle = Bundle()
            // ReviewFragment reads the paper under this key, so the key must match there; a null
            // paperData is still put into the bundle.
            bundle.putSerializable("bundle_paperdata", paperData)
            fragment.arguments = bundle
            currentActivity()?.showFragment(fragment, "Paper", true, true)
            return null
        }
    }
}
