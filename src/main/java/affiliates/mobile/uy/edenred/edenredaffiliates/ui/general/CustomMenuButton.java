/*
 * Compound view with a menu button and a badge: clicks on the button are forwarded to a listener
 * set later, and the badge is toggled from outside. Each constructor ends in init, which inflates
 * the layout and finds both children.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.general;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CustomMenuButton extends LinearLayout {

    private CustomMenuButtonListener mListener;

    private ImageButton mMenuButton;
    private View mBadge;

    public CustomMenuButton(Context context) {
        this(context, null);
    }

    public CustomMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomMenuButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_menu_button, this);
        mMenuButton = findViewById(R.id.menu_button);
        mBadge = findViewById(R.id.menu_badge);

        // Menu button properties
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks before setListener do nothing.
                if (mListener != null) {
                    mListener.onButtonClick();
                }
            }
        });
    }

    public void setListener(CustomMenuButtonListener listener) {
        mListener = listener;
    }

    public void setBadgeVisibility(boolean visibility) {
        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift when it
        // toggles.
        mBadge.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public interface CustomMenuButtonListener {
        void onButtonClick();
    }
}
