/*
 * Pull-to-refresh layout that stops intercepting a gesture once the finger has moved sideways more
 * than the touch slop, so children that scroll horizontally keep receiving it.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private int mTouchSlop;

    private float mPrevX;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               // Starting x of the gesture, compared on each move event.
               mPrevX = MotionEvent.obtain(event).getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // With a slop of 16, a touch down at x 100 and a move to x 120 differ by 20, so
                // false is returned and the child keeps the events; smaller sideways drift falls
                // through to the parent's own check.
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
