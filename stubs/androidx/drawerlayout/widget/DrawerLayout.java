package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.drawerlayout.widget.DrawerLayout: the content fills the layout, and the
 * start drawer (the child whose layout_gravity is start or left) is shown over it while open and
 * hidden while closed. It opens by call only (no swipe), so of the lock modes only locked closed
 * does anything here: it closes the drawer.
 */
public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /**
     * AndroidX's listener also declares onDrawerSlide and onDrawerStateChanged.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isStartDrawer(child)) child.setVisibility(GONE);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawer(drawerView).getVisibility() == VISIBLE;
    }

    public void openDrawer(View drawerView) {
        if (isDrawerOpen(drawerView)) return;
        drawerView.setVisibility(VISIBLE);
        drawerView.bringToFront();
        // Listeners run at once here. AndroidX calls them once the slide animation settles.
        for (DrawerListener listener : listeners) listener.onDrawerOpened(drawerView);
    }

    public void closeDrawer(View drawerView) {
        if (!isDrawerOpen(drawerView)) return;
        drawerView.setVisibility(GONE);
        for (DrawerListener listener : listeners) listener.onDrawerClosed(drawerView);
    }

    public void setDrawerLockMode(int lockMode) {
        for (int i = 0; lockMode == LOCK_MODE_LOCKED_CLOSED && i < getChildCount(); i++) {
            if (isStartDrawer(getChildAt(i))) closeDrawer(getChildAt(i));
        }
    }

    private boolean isStartDrawer(View child) {
        int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
        return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    private View drawer(View view) {
        if (view.getParent() != this || !isStartDrawer(view)) {
            throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
        }
        return view;
    }
}
