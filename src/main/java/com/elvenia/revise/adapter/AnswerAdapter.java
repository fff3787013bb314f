/*
 * Shows answer images and keeps chosenAnswers in step with taps, either as a single pick or as
 * toggled picks, depending on singleChoice. Each bind shades the row using isChosen, loads the
 * answer URL with Glide and attaches a click handler. A tap updates chosenAnswers, redraws all
 * rows, records the tapped position and sends a bitmap of the tapped image to the BitmapCallback.
 * The chosenAnswers list passed to the constructor is changed in place, not copied.
 */
package com.elvenia.revise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.BitmapCallback;
import com.elvenia.revise.callback.ItemClickListener;
import com.elvenia.revise.model.Answer;
import com.elvenia.revise.support.PasswordValidator;

import java.util.ArrayList;
import java.util.Objects;

public final class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.ViewHolder>
{
    private int selectedPosition;
    private ArrayList<Answer> items;
    private ArrayList<Answer> chosenAnswers;
    private BitmapCallback bitmapListener;
    private Context context;
    private boolean singleChoice;

    public AnswerAdapter(Context context, ArrayList<Answer> items, ArrayList<Answer> chosenAnswers, BitmapCallback bitmapListener, boolean singleChoice)
    {
        this.context = context;
        this.items = items;
        this.chosenAnswers = chosenAnswers;
        this.bitmapListener = bitmapListener;
        this.singleChoice = singleChoice;
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // Whether a row counts as chosen is judged by URL through isChosen, not by object
        // identity.
        holder.getLayout().setBackgroundResource(isChosen(items.get(position)) ? R.drawable.panel_blue_corner : R.drawable.panel_corner_disabled);

        // If loading fails, the loading_image drawable is shown; disk caching is left to Glide's
        // automatic strategy.
        com.bumptech.glide.request.RequestOptions options = (com.bumptech.glide.request.RequestOptions) ((com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions()
                .error(R.drawable.loading_image))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC);

        com.bumptech.glide.RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(this.context).load(this.items.get(position).getUrl());

        // LoadListener returns false from both callbacks, so Glide's normal display and error
        // handling still apply.
        builder.listener(new LoadListener());
        builder.apply(options)
                .into(holder.getImage());

        holder.setOnItemClickListener(new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Single choice replaces the whole selection, so tapping answer 2 after answer 0
                // leaves only answer 2 chosen; multiple choice toggles the tapped answer in or
                // out.
                if (isSingleChoice())
                {
                    getChosenAnswers().clear();
                    getChosenAnswers().add(getItems().get(position));
                }
                else
                {
                    // contains and remove use Answer.equals, while the row shading compares URLs
                    // in isChosen.
                    if (getChosenAnswers().contains(getItems().get(position)))
                    {
                        getChosenAnswers().remove(getItems().get(position));
                    }
                    else
                    {
                        getChosenAnswers().add(getItems().get(position));
                    }
                }

                // A full redraw is needed because, in single choice, the previously chosen row
                // must lose its highlight.
                notifyDataSetChanged();

                setSelectedPosition(position);

                // The bitmap is taken from the image already shown in the tapped row, found inside
                // the view the holder passes in.
                ImageView image = view.findViewById(R.id.imageAnswer);
                Bitmap capture = PasswordValidator.INSTANCE.getBitmapFromImageView(image);
                BitmapCallback listener = getBitmapListener();

                // Together with the inner test, this sends the bitmap only when both the bitmap
                // and a listener exist; if either is null, nothing is sent.
                if (capture != null == (listener != null))
                {
                    if (listener != null)
                    {
                        listener.onBitmap(capture);
                    }
                }
            }
        });
    }

    @Override
    public AnswerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View mainGroup = layoutInflater.inflate(R.layout.listitem_image_answer_zoom, parent, false);

        return new ViewHolder(mainGroup);
    }

    public final void setItems(ArrayList<Answer> items)
    {
        this.items = items;
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        // Only stores the index; it does not redraw rows, and binding does not read it.
        this.selectedPosition = selectedPosition;
    }

    public final ArrayList<Answer> getItems()
    {
        return items;
    }

    public final ArrayList<Answer> getChosenAnswers()
    {
        return chosenAnswers;
    }

    public final BitmapCallback getBitmapListener()
    {
        return bitmapListener;
    }

    public final int getSelectedPosition()
    {
        return selectedPosition;
    }

    public final boolean isChosen(Answer answer)
    {
        // Checks every chosen answer without stopping early; an empty chosen list gives false.
        int size = chosenAnswers.size();
        boolean isExists = false;

        for (int i = 0; i < size; i++)
        {
            if (Objects.equals(answer.getUrl(), chosenAnswers.get(i).getUrl()))
            {
                isExists = true;
            }
        }

        return isExists;
    }

    public final boolean isSingleChoice()
    {
        return singleChoice;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView image;
        private LinearLayout layout;
        private ItemClickListener onItemClickListener;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.layout = itemView.findViewById(R.id.layoutAnswer);
            this.image = itemView.findViewById(R.id.imageAnswer);
            // Only taps on the image are reported, and the holder passes its itemView, which the
            // click handler searches for imageAnswer.
            image.setOnClickListener(this);
        }

        public final ImageView getImage()
        {
            return image;
        }

        public final LinearLayout getLayout()
        {
            return layout;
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
                onItemClickListener.onItemClick(this.itemView, getAdapterPosition());
            }
        }
    }
}
