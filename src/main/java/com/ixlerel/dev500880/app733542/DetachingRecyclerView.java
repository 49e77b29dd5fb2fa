/*
 * Clears its adapter whenever the list leaves the window, recycling the item views it was showing,
 * so a list detached by navigation or rotation holds no adapter afterwards.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views. If the view is attached again,
        // an adapter must be set again or the list shows nothing.
        swapAdapter(null, true);
    }
}
