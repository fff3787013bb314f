package com.elvenia.revise.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvenia.revise.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * An adapter for displaying List items consisting of Strings drawn with a font asset.
 */
public final class TypefaceListAdapter extends BaseAdapter {

    /** Context instance to retrieve resources. */
    private Context context;

    /** ArrayList of strings to display. */
    private ArrayList<String> items;

    /** Color to use for regular text items. */
    private int textColor;

    /** Color to use for the selected text item. */
    private int selectedTextColor;

    /** Current position of selected item. */
    private int selectedPosition;

    /** Font asset to use for regular text items. */
    private String textTypeface;

    /** Font asset to use for the selected text item. */
    private String selectedTextTypeface;

    /** Sets the items property to arraylist. */
    public final void setItems(@NotNull ArrayList<String> arraylist) {

        // The list is stored as given. Callers must call notifyDataSetChanged for the list view to
        // pick up the change.
        items = arraylist;
    }

    /** Returns the size of the arraylist. */
    @Override
    public int getCount() {

        return items.size();
    }

    /** Returns arraylist item i. */
    @Override
    public Object getItem(int i) {

        return items.get(i);
    }

    /** Returns the id of the object. */
    @Override
    public long getItemId(int i) {

        return i;
    }

    /** Creates and returns a TextView for the item. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /* Create the view and set the text to the item at position. */
        TextView txt = new TextView(context);
        // A new TextView is built on every call and convertView is never reused, so each call also
        // loads its font asset again.
        txt.setText(items.get(position));

        /* Configure the text size in pixels. */
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text));

        /* Configure the color and typeface of the text item. */
        if ((position == selectedPosition)) {

            /* This item is already selected. */
            txt.setTextColor(ContextCompat.getColor(context, selectedTextColor));
            // The selected row alone uses the selected colour and asset font. Both names must be
            // paths inside the assets folder.
            txt.setTypeface(Typeface.createFromAsset(context.getAssets(), selectedTextTypeface));
        } else {

            /* This item is not currently selected. */
            txt.setTextColor(ContextCompat.getColor(context, this.textColor));
            txt.setTypeface(Typeface.createFromAsset(context.getAssets(), this.textTypeface));
        }

        /* Configure the padding. */
        int padding = (int) context.getResources().getDimension(R.dimen.textinput_padding);
        // One dimension is used for all four sides, so the padding stays even around the text.
        txt.setPadding(padding, padding, padding, padding);

        return txt;
    }

    /** Initializes the adapter. */
    public TypefaceListAdapter(@NotNull Context context, @NotNull ArrayList<String> arraylist, int textColor, @NotNull String textTypeface, int selectedTextColor, @NotNull String selectedTextTypeface) {
        // A position of -1 never matches a real row, so no item is drawn as selected at first.
        this.selectedPosition = -1;

        this.context = context;
        this.items = arraylist;
        this.textColor = textColor;
        this.textTypeface = textTypeface;
        this.selectedTextColor = selectedTextColor;
        this.selectedTextTypeface = selectedTextTypeface;
    }

}
