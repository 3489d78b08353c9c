/*
 * Compound view that inflates a back-button layout into itself and forwards clicks on that button
 * to a listener set later. Each constructor ends in init, either directly or by chaining, so the
 * button is wired however the view is created.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.general;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CustomBackButton extends LinearLayout {

    private CustomBackButtonListener mListener;

    private ImageButton mBackButton;

    public CustomBackButton(Context context) {
        this(context, null);
    }

    public CustomBackButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBackButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomBackButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_back_button, this);
        mBackButton = findViewById(R.id.back_button);

        // Button properties
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is read on each click, so it may be set or replaced at any time;
                // clicks before setListener are ignored.
                if (mListener != null) {
                    mListener.onButtonClick();
                }
            }
        });
    }

    public void setListener(CustomBackButtonListener listener) {
        mListener = listener;
    }

    public interface CustomBackButtonListener {
        void onButtonClick();
    }
}
