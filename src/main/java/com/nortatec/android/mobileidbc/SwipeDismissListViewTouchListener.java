/*
 * Lets a ListView's rows be swiped sideways, one gesture at a time. On DOWN, onTouch takes the row
 * under the finger, unless swiping is paused or canDismiss refuses that row. On MOVE it becomes a
 * swipe once horizontal travel passes the touch slop and clearly outweighs vertical travel, and
 * the row then follows the finger. UP or CANCEL snaps the row back, and onDismiss runs only when
 * an UP lands more than a third of the list width away. The scroll listener from
 * makeScrollListener sets the pause flag that onTouch reads. Removing the row is left to
 * onDismiss.
 */
package com.nortatec.android.mobileidbc;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Makes a ListView's rows dismissable by swiping them sideways: a row dragged across more than a third of
 * its width is handed to the callbacks; a shorter drag springs back. Swiping is paused while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    /**
     * canDismiss is asked once per gesture, on DOWN. onDismiss here always receives a single
     * position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView m_oListView;
    private final DismissCallbacks m_oCallbacks;
    /**
     * Minimum travel, in pixels, before a drag counts as a swipe.
     */
    private final int m_iSlop;
    /**
     * Changed only by the listener from makeScrollListener. If that listener is never registered,
     * swiping is never paused.
     */
    private boolean m_bPaused = false;
    private boolean m_bSwiping = false;
    private float m_fDownX;
    private float m_fDownY;
    /**
     * Only meaningful while m_oDownView is non-null; the value is left over after each gesture.
     */
    private int m_iDownPosition = ListView.INVALID_POSITION;
    private View m_oDownView;

    public SwipeDismissListViewTouchListener(ListView oListView, DismissCallbacks oCallbacks) {
        m_oListView = oListView;
        m_oCallbacks = oCallbacks;
        m_iSlop = ViewConfiguration.get(oListView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // True only while the finger is scrolling the list. Flinging or idle clears it, so
                // swipes resume once the drag-scroll ends.
                m_bPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * getHitRect gives each child's rectangle in the list's coordinates, so x and y must be in
     * those too. Returns null for a touch in a gap or below the last row.
     */
    private View childAt(int x, int y) {
        Rect oRect = new Rect();
        for (int i = 0; i < m_oListView.getChildCount(); i++) {
            View oChild = m_oListView.getChildAt(i);
            oChild.getHitRect(oRect);
            if (oRect.contains(x, y)) {
                return oChild;
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_oDownView = m_bPaused ? null : childAt((int) event.getX(), (int) event.getY());
                if (m_oDownView != null) {
                    m_fDownX = event.getRawX();
                    m_fDownY = event.getRawY();
                    m_iDownPosition = m_oListView.getPositionForView(m_oDownView);
                    // A row refused here is ignored for the rest of the gesture, because MOVE and
                    // UP both check m_oDownView.
                    if (!m_oCallbacks.canDismiss(m_iDownPosition)) {
                        m_oDownView = null;
                    }
                }
                // DOWN is never consumed, so the list can still handle taps and scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (m_oDownView == null) {
                    break;
                }
                float fDeltaX = event.getRawX() - m_fDownX;
                // With a slop of 16, a drag of 30 across and 10 down starts a swipe, because 30 >
                // 16 and 10 < 15. A drag of 30 across and 20 down does not. Once set, the swipe
                // lasts until UP or CANCEL even if the drag turns vertical.
                if (Math.abs(fDeltaX) > m_iSlop && Math.abs(event.getRawY() - m_fDownY) < Math.abs(fDeltaX) / 2) {
                    m_bSwiping = true;
                    // Keeps the list from taking over the rest of the gesture as a scroll.
                    m_oListView.requestDisallowInterceptTouchEvent(true);
                }
                if (m_bSwiping) {
                    m_oDownView.setTranslationX(fDeltaX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean bSwiped = m_oDownView != null && m_bSwiping;
                if (bSwiped) {
                    // The row always snaps back; any removal is up to onDismiss.
                    m_oDownView.setTranslationX(0);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(event.getRawX() - m_fDownX) > m_oListView.getWidth() / 3) {
                        m_oCallbacks.onDismiss(m_oListView, new int[]{m_iDownPosition});
                    }
                }
                m_oDownView = null;
                m_bSwiping = false;
                // Only a swipe consumes the UP, so a plain tap still reaches the list as a click.
                return bSwiped;
        }
        return false;
    }
}
