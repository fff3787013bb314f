package com.elvenia.revise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.callback.ItemClickListener;
import com.elvenia.revise.model.ChosenAnswer;
import com.elvenia.revise.model.Question;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Adapter for the RecyclerView that lists the questions of a paper for navigation.
 */
public final class PaperNavigationAdapter extends RecyclerView.Adapter<PaperNavigationAdapter.NavigationViewHolder> {

    /** Context instance used to retrieve resources. */
    private Context context;

    /** ArrayList of Question instances to display. */
    private ArrayList<Question> items;

    /** Callback method used when a navigation item is clicked. */
    private IndexCallback callback;

    /** Returns the number of items in arrayList. */
    @Override
    public int getItemCount() {

        // A null list counts as empty, so the RecyclerView shows no rows rather than failing
        // before setItems supplies data.
        return (items != null ? items.size() : 0);
    }

    /** Sets the dependencies of the adapter. */
    public PaperNavigationAdapter(@NotNull Context context, @NotNull ArrayList<Question> arrayList, @NotNull IndexCallback mCallback) {

        this.context = context;
        this.items = arrayList;
        this.callback = mCallback;
    }

    /** Getter for the callback property. */
    public final IndexCallback getCallback() {

        return this.callback;
    }

    /** Binds the Question instance at position to holder. */
    @Override
    public void onBindViewHolder(@NotNull NavigationViewHolder holder, int position) {

        // Every branch below sets the text colour, background and compound drawables. A recycled
        // holder therefore never keeps the look of the question it showed before.
        Question question = items.get(position);

        /* Load the item number into label. */
        holder.getLabel().setText(String.valueOf(position + 1));

        /* Check if this question has been answered. */
        if (question.getChosenAnswer() == null) {

            /* This question has not been answered yet. */
            holder.getLabel().setBackgroundResource(R.drawable.panel_corner_outline);
            // Only unanswered questions show the bookmark state in the bottom drawable. Answered
            // ones show the correct or wrong icon there instead.
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.gray));
            if (!question.isBookmarked()) {

                /* Are not bookmarked. */
                holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.ic_bookmark_spacer);
            } else {

                /* Are bookmarked. */
                holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.ic_bookmark_24px);
            }
        } else {

            /* This question has been answered. */
            if (question.getChosenAnswer().isAnsweredCorrectly()) {

                /* Was answered correctly. */
                holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.getLabel().setBackgroundResource(R.drawable.panel_lightgreen_corner);
                // The spacer is kept as the top drawable in every state, so the number stays
                // vertically placed the same way whatever icon sits below it.
                holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.icon_correct);
            } else {

                /* Was answered incorrectly. */
                holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.getLabel().setBackgroundResource(R.drawable.panel_red_corner_outline);
                // Same layout as the correct case, with the red outline and the wrong icon in
                // place of the green panel and the correct icon.
                holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.icon_wrong);
            }
        }

        /* Set the onClickListener to a generic ItemClickListener. */
        holder.setClickListener(new ItemClickListener() {

            // A fresh listener is made on every bind, replacing the one left by the holder's
            // previous position.
            @Override
            public void onItemClick(@NotNull View view, int position) {

                // The callback is read through the getter each time, so the click reports to
                // whatever callback the adapter holds at that moment.
                if (getCallback() != null) {

                    /* Send the clicked item index back using the IndexCallback. */
                    getCallback().onIndex(position);
                }
            }
        });
    }

    /** Inflates and returns a NavigationViewHolder using R.layout.listitem_paper_navigation. */
    @NotNull
    @Override
    public NavigationViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_paper_navigation, parent, false);
        return new NavigationViewHolder(mainGroup);
    }

    /** Sets the items property to arrayList. */
    public final void setItems(@NotNull ArrayList<Question> arrayList) {

        // The new list is stored as given. Callers must notify the adapter themselves so the rows
        // are redrawn.
        this.items = arrayList;
    }

    /** RecyclerView.ViewHolder for PaperNavigationAdapter. */
    public final class NavigationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /** Label with the question number and various drawables. */
        private TextView label;

        /** Root layout of the item view. */
        private ConstraintLayout layout;

        /** Generic ItemClickListener called when the user clicks the layout of this holder. */
        public ItemClickListener clickListener;

        /** Calls onClick() of the clickListener. */
        @Override
        public void onClick(View v) {

            // Clicks that arrive before any bind has set a listener are ignored.
            if (clickListener != null) {

                /* Click listener is set. */
                clickListener.onItemClick(this.itemView, getAdapterPosition());
            }
        }

        /** Getter for the label property. */
        public final TextView getLabel() {

            return this.label;
        }

        /** Sets the clickListener to onClickListener. */
        public final void setClickListener(@NotNull ItemClickListener onClickListener) {

            clickListener = onClickListener;
        }

        /** Initializer. Label and layout are found in itemView. layout's onClickListener is this. */
        public NavigationViewHolder(@NotNull View itemView) {
            // The click is registered on the inner layout, not on itemView. Taps that land outside
            // that layout do nothing.
            super(itemView);

            /* Find label view. */
            label = itemView.findViewById(R.id.lblNavigationItem);

            /* Find layout view. */
            layout = itemView.findViewById(R.id.layoutNavigationItem);

            /* Set layout's onClickListener to this. */
            layout.setOnClickListener(this);
        }
    }
}
