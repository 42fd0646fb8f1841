/*
 * Shows a separate empty view when the attached adapter has zero items and hides it otherwise. One
 * observer moves from the old adapter to the new one in setAdapter. Every data change it hears,
 * and every call to setAdapter or setEmptyView, leads to checkIfEmpty, which does nothing until
 * both an adapter and an empty view are set.
 */
package de.gartatra.washapp.android.Views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Full changes, inserts and removals each re-check the item count; the count comes from the
     * adapter, not from the payload of the callback.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void checkIfEmpty() {
        if (mEmptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;

            mEmptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            // The list itself is made visible in both cases; only the empty view switches between
            // visible and gone.
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the previous adapter first stops a replaced adapter from still
        // driving this view's empty state.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

}
