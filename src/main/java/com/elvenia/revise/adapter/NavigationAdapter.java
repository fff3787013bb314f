/*
 * Draws one numbered tile per question of a paper, so the user can jump between questions. Each
 * tile's outline and text color show whether its question has a chosen answer, and a bookmark icon
 * below the number shows whether it is bookmarked. A tap goes from the holder's layout click to
 * the ItemClickListener set at bind time, and then to the IndexCallback, which receives the tapped
 * index.
 */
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
import com.elvenia.revise.model.Question;

import java.util.ArrayList;

public final class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.ViewHolder>
{
    private ArrayList<Question> items;
    private Context context;
    private IndexCallback callback;

    public NavigationAdapter(Context context, ArrayList<Question> arrayList, IndexCallback mCallback)
    {
        this.context = context;
        this.items = arrayList;
        this.callback = mCallback;
    }

    @Override
    public int getItemCount()
    {
        // A null question list shows no tiles.
        return items != null ? items.size() : 0;
    }

    /**
     * Draws the navigation items of paper.
     * @param holder The view holder of adapter.
     * @param position The position of item.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Question question = this.items.get(position);

        // Tiles are numbered from 1, so position 0 shows "1".
        holder.getLabel().setText(String.valueOf(position + 1));

        // Any non-null chosen answer counts as answered and gives a black outline and black text;
        // an unanswered question is shown in gray.
        if (question.getChosenAnswer() != null)
        {
            holder.getLabel().setBackgroundResource(R.drawable.panel_corner_outline_black);
            holder.getLabel().setTextColor(ContextCompat.getColor(this.context, R.color.black));
        }
        else
        {
            holder.getLabel().setBackgroundResource(R.drawable.panel_corner_outline);
            holder.getLabel().setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        }

        if (question.isBookmarked())
        {
            // Both branches set the top and bottom drawables, so a recycled tile never keeps the
            // bookmark icon of its previous question.
            holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.ic_bookmark_24px);
        }
        else
        {
            holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bookmark_spacer, 0, R.drawable.ic_bookmark_spacer);
        }

        holder.setOnItemClickListener(new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The index passed on is the holder's adapter position at tap time, not the
                // position captured when the tile was bound.
                if (getCallback() != null)
                {
                    getCallback().onIndex(position);
                }
            }
        });
    }

    @Override
    public NavigationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View mainGroup = layoutInflater.inflate(R.layout.listitem_paper_navigation, parent, false);

        return new ViewHolder(mainGroup);
    }

    public final IndexCallback getCallback()
    {
        return callback;
    }

    public final void setItems(ArrayList<Question> items)
    {
        // Swaps the list reference without notifying the RecyclerView, so the tiles change only
        // when a redraw is requested.
        this.items = items;
    }

    // A view holder for paper navigation items.
    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ConstraintLayout layout;
        private TextView label;
        private ItemClickListener onItemClickListener;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.label = itemView.findViewById(R.id.lblNavigationItem);
            this.layout = itemView.findViewById(R.id.layoutNavigationItem);

            // Clicks come from the layoutNavigationItem container, while the view reported to the
            // listener is itemView.
            layout.setOnClickListener(this);
        }

        public final TextView getLabel() {
            return label;
        }

        public final void setOnItemClickListener(ItemClickListener onClickListener)
        {
            this.onItemClickListener = onClickListener;
        }

        @Override
        public void onClick(View view)
        {
            if (onItemClickListener != null)
            {
                // If the holder has been removed from the adapter, getAdapterPosition returns
                // RecyclerView.NO_POSITION (-1), and that value is still passed on.
                onItemClickListener.onItemClick(this.itemView, this.getAdapterPosition());
            }
        }
    }
}
