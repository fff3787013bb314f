package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for androidx.cardview.widget.CardView: a FrameLayout whose card colour is its background. */
public class CardView extends FrameLayout {
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the whole background. AndroidX keeps the card's rounded shape.
     */
    public void setCardBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
