/*
 * Unlike the library's RecyclerView, which creates item views during a layout pass and only for
 * items that fit, this stub calls the adapter at once from setAdapter, setLayoutManager and
 * notifyDataSetChanged.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.recyclerview.widget.RecyclerView: creates and binds a view for every item
 * of its adapter (no recycling, no scrolling) and lays them out in lines along the layout
 * manager's orientation, spanCount items to a line. Every notify call rebinds the whole list.
 */
public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        fill();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        fill();
    }

    private void fill() {
        removeAllViews();
        if (adapter != null && layoutManager != null) adapter.addItemViews(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layoutManager == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        boolean vertical = layoutManager.orientation == VERTICAL;
        int crossSpec = vertical ? widthSpec : heightSpec;
        int paddingX = getPaddingLeft() + getPaddingRight(), paddingY = getPaddingTop() + getPaddingBottom();
        int crossPadding = vertical ? paddingX : paddingY;
        int cell = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPadding) / layoutManager.spanCount;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.getMode(crossSpec));
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int main = 0, cross = 0, lineMain = 0, lineCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int marginsX = lp.leftMargin + lp.rightMargin, marginsY = lp.topMargin + lp.bottomMargin;
            child.measure(getChildMeasureSpec(vertical ? cellSpec : free, marginsX, lp.width),
                    getChildMeasureSpec(vertical ? free : cellSpec, marginsY, lp.height));
            int width = child.getMeasuredWidth() + marginsX, height = child.getMeasuredHeight() + marginsY;
            lineMain = Math.max(lineMain, vertical ? height : width);
            lineCross += vertical ? width : height;
            if (i % layoutManager.spanCount == layoutManager.spanCount - 1 || i == getChildCount() - 1) {
                main += lineMain;
                cross = Math.max(cross, lineCross);
                lineMain = lineCross = 0;
            }
        }
        int width = (vertical ? cross : main) + paddingX, height = (vertical ? main : cross) + paddingY;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layoutManager == null) return;
        boolean vertical = layoutManager.orientation == VERTICAL;
        int span = layoutManager.spanCount;
        int cell = (vertical ? right - left - getPaddingLeft() - getPaddingRight()
                : bottom - top - getPaddingTop() - getPaddingBottom()) / span;
        int main = vertical ? getPaddingTop() : getPaddingLeft();
        int lineMain = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int x = (vertical ? getPaddingLeft() + i % span * cell : main) + lp.leftMargin;
            int y = (vertical ? main : getPaddingTop() + i % span * cell) + lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            lineMain = Math.max(lineMain, vertical ? height : width);
            if (i % span == span - 1) {
                main += lineMain;
                lineMain = 0;
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        return lp instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            // The library marks the data as changed and rebinds on the next layout, keeping its
            // holders. Here every item view is discarded, and a new holder is created and bound
            // for each item at once.
            if (recyclerView != null) recyclerView.fill();
        }

        private void addItemViews(RecyclerView parent) {
            for (int position = 0; position < getItemCount(); position++) {
                // Every holder is created with view type 0, while the library passes the adapter's
                // getItemViewType result for each position.
                VH holder = onCreateViewHolder(parent, 0);
                holder.position = position;
                onBindViewHolder(holder, position);
                parent.addView(holder.itemView);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The position of the item this holder was last bound to, or -1 before it is bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Where the items go: orientation and items to a line, set by the concrete managers. */
    public abstract static class LayoutManager {
        int orientation = VERTICAL;
        int spanCount = 1;
    }
}
