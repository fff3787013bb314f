/*
 * Lists saved account sessions as avatar bubbles, highlighting one selected row and reporting taps
 * by index. Each bind picks the row's style from selectedPosition, the name from the session's
 * user profile, and an avatar drawable from its profile icon number. A tap goes from the holder's
 * layout click to the ItemClickListener set at bind time, and then to the IndexCallback given to
 * the constructor. setSelectedPosition moves the highlight and redraws every row.
 */
package com.elvenia.revise.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.callback.ItemClickListener;
import com.elvenia.revise.model.AuthSession;

import java.util.ArrayList;

public final class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder>
{
    /**
     * Starts at 0, so the first account is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition;
    private Context context;
    private ArrayList<AuthSession> items;
    private IndexCallback callback;

    public AccountAdapter(Context context, ArrayList<AuthSession> arrayList, IndexCallback mCallback)
    {
        this.context = context;
        this.items = arrayList;
        this.callback = mCallback;
    }

    @Override
    public int getItemCount()
    {
        // A null list is shown as empty instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AuthSession account = items.get(position);

        // Both branches set the background, typeface and color, because a recycled holder keeps
        // the styling of the row it last showed.
        if (position == selectedPosition)
        {
            holder
                    .getLayout()
                    .setBackgroundResource(R.drawable.circle_asset_blue);

            holder.getName()
                    .setTypeface(Typeface.createFromAsset(this.context.getAssets(), "Montserrat-Bold.otf"));

            holder
                    .getName()
                    .setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        }
        else
        {
            holder
                    .getLayout()
                    .setBackgroundResource(android.R.color.transparent);

            holder.getName()
                    .setTypeface(Typeface.createFromAsset(this.context.getAssets(), "Montserrat-Regular.otf"));

            holder
                    .getName()
                    .setTextColor(ContextCompat.getColor(this.context, R.color.black));
        }

        holder.getName().setText(account.getUserProfile().getName());

        // Profile icons 0 to 3 map to avatar1 through avatar4; any other number keeps this
        // default, so an icon of 7 shows avatar1.
        int resource = R.drawable.avatar1;

        switch (account.getUserProfile().getProfileIcon())
        {
            case 0:
                resource = R.drawable.avatar1;
                break;

            case 1:
                resource = R.drawable.avatar2;
                break;

            case 2:
                resource = R.drawable.avatar3;
                break;

            case 3:
                resource = R.drawable.avatar4;
                break;
        }

        holder.getAvatar().setImageResource(resource);

        holder.setOnItemClickListener(new ItemClickListener()
        {
            // This position parameter hides the bound one: it is the holder's adapter position at
            // tap time, which can differ from the position seen when the row was bound.
            @Override
            public void onItemClick(View view, int position)
            {
                // Taps are ignored when no IndexCallback was supplied.
                if (getCallback() != null)
                {
                    getCallback().onIndex(position);
                }
            }
        });
    }

    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View mainGroup = layoutInflater.inflate(R.layout.listitem_child_account, parent, false);

        return new ViewHolder(mainGroup);
    }

    public final IndexCallback getCallback()
    {
        return callback;
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
        // A full refresh is used because both the old and the new selected rows must be restyled.
        this.notifyDataSetChanged();
    }

    public final void setItems(ArrayList<AuthSession> items)
    {
        // Replaces the list without notifying the RecyclerView, so rows change only on the next
        // redraw, such as the one from setSelectedPosition.
        this.items = items;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private FrameLayout layout;
        private ImageView avatar;
        private TextView name;
        private ItemClickListener onItemClickListener;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.layout = itemView.findViewById(R.id.layoutAvatar);
            this.avatar = itemView.findViewById(R.id.imgAvatar);
            this.name = itemView.findViewById(R.id.lblName);

            layout.setOnClickListener(this);
        }

        public final FrameLayout getLayout() 
        {
            return layout;
        }

        public final ImageView getAvatar()
        {
            return avatar;
        }

        public final TextView getName()
        {
            return name;
        }

        public final void setOnItemClickListener(ItemClickListener onClickListener)
        {
            this.onItemClickListener = onClickListener;
        }

        @Override
        public void onClick(View view)
        {
            // The listener is set only during binding, so a click before the first bind does
            // nothing.
            if (onItemClickListener != null)
            {
                onItemClickListener.onItemClick(this.itemView, getAdapterPosition());
            }
        }
    }
}
