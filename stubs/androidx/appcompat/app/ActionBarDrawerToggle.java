package androidx.appcompat.app;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Stand-in for androidx.appcompat.app.ActionBarDrawerToggle. The app's theme has no action bar
 * and each screen draws its own header, so there is no indicator to draw nor toolbar button to
 * click: it only listens to the drawer.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
                                 int closeDrawerContentDescRes) {
    }

    /**
     * Ignored here. AndroidX keeps it for the navigation button.
     */
    public void setToolbarNavigationClickListener(View.OnClickListener listener) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }
}
