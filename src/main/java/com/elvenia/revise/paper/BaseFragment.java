/*
 * Fragment base that keeps the MainActivity instance in a static field shared by every subclass
 * and companion, and calls an overridable refresh hook whenever the view is destroyed.
 */
package com.elvenia.revise.paper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elvenia.revise.activity.MainActivity;

public class BaseFragment extends Fragment {
    private static MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched only while the field is null, so an activity already set through the companion
        // setter is kept.
        if (activity == null) {
            activity = MainActivity.Companion.getInstance();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every call here runs refresh, which does nothing unless a subclass overrides it.
        refresh();
    }

    public void refresh() {
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final MainActivity getActivity() {
            return BaseFragment.activity;
        }

        public final void setActivity(MainActivity value) {
            activity = value;
        }
    }
}
