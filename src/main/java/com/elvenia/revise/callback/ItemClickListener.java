/*
 * Listener handed the clicked View and its int position, returning nothing.
 */
package com.elvenia.revise.callback;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
