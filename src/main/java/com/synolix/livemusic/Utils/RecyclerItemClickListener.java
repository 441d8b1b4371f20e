/*
 * Turns raw touches on a RecyclerView into item clicks. onInterceptTouchEvent feeds each event
 * over a row to a GestureDetector, and when the detector reports a finished single tap it calls
 * onClick with that row. The detector's own onLongPress callback finds the row under the press and
 * calls onLongClick, so both reach the one listener given to the constructor.
 */
package com.synolix.livemusic.Utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Item taps on a RecyclerView: a tap calls onClick, a long press onLongClick, each with the item's
 * view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface RecyclerViewClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private RecyclerViewClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context ctx, final RecyclerView recyclerView, RecyclerViewClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the up event of
                // a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // A long press is reported from the detector's callback, not through
                    // interception, so the row still receives the rest of its touch stream.
                    RecyclerItemClickListener.this.listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Events reach the detector only while a row lies under them, so a touch that starts in
        // empty space is never fed to it.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row whose
            // adapter position is not yet known, and the listener receives that value unchanged.
            listener.onClick(child, rv.getChildAdapterPosition(child));
            // Intercepting makes RecyclerView send the row a cancel and route the rest of the
            // gesture to onTouchEvent here, which ignores it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
