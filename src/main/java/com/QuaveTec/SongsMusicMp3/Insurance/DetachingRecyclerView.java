/*
 * RecyclerView that drops its adapter whenever it leaves the window, so an adapter outliving this
 * view no longer holds it.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
         // Runs after the superclass detach; passing true removes and recycles the current item
         // views along with the adapter.
         swapAdapter(null, true);
    }
}
