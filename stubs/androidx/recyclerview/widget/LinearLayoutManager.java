package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager: one item to a line, vertical or
 * horizontal. Every caller passes reverseLayout false, so it is not implemented.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }
}
