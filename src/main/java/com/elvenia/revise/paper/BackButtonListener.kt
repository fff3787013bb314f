/*
 * Forwards each click to MainActivity's onBackPressed, so the icon acts as back.
 */
package com.elvenia.revise.paper

import android.view.View
import com.elvenia.revise.activity.MainActivity

internal object BackButtonListener : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.instance!!.onBackPressed()
    }
}
