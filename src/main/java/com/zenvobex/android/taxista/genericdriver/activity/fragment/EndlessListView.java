package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that asks its listener for the next page when its last row comes into view. A loading
 * footer shows while the page is on its way; hideLoader removes it.
 */
public class EndlessListView extends ListView {

    public interface EndlessListener {
        void loadData();
    }

    private EndlessListener listener;
    private ArrayAdapter<Object> adapter;
    private View footer;
    private boolean isLoading;
    /**
     * Set by addData and read by hideLoader. A page that added no rows ends the paging until a
     * later load adds some, so an empty last page is not asked for again on every layout.
     */
    private boolean added;
    private boolean hasMore;

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(scrollListener);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(scrollListener);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(scrollListener);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the footer shown while a page loads. It is added only when a load starts.
     */
    public void setLoadingView(int layoutId) {
        footer = LayoutInflater.from(getContext()).inflate(layoutId, null);
    }

    /**
     * The adapter must be an ArrayAdapter, since addData adds to it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (ArrayAdapter<Object>) adapter;
    }

    public void addData(Object item) {
        adapter.add(item);
        added = true;
    }

    /**
     * Called when a page has arrived, even an empty one. The next page can then be asked for.
     */
    public void hideLoader() {
        removeFooterView(footer);
        isLoading = false;
        hasMore = added;
        added = false;
    }

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The first page is asked for by the owner, so paging starts once that page has rows.
            if (!isLoading && hasMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                isLoading = true;
                addFooterView(footer);
                listener.loadData();
            }
        }
    };
}
