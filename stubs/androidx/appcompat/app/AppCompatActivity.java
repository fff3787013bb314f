package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for androidx.appcompat.app.AppCompatActivity: the app's screens use only Activity
 * members and the fragment manager.
 */
public class AppCompatActivity extends FragmentActivity {
}
