/*
 * Sends named custom events with string attributes to Fabric Answers while echoing each one to the
 * log. It also provides a two-digit day or month formatter and a keyboard-hiding helper.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static void logFabricCustomEvent(String eventName, Map<String, String> eventAttributes) {
        CustomEvent customEvent = new CustomEvent(eventName);

        Log.i("FabricEvent", "Event name: " + eventName);
        // A null attribute map sends an event that carries only its name.
        if (eventAttributes != null) {
            for (Map.Entry<String, String> entry : eventAttributes.entrySet()) {
                customEvent.putCustomAttribute(entry.getKey(), entry.getValue());
                Log.i("FabricEvent", " - Attributes: " + entry.getKey() + " - " + entry.getValue());
            }
        }

        Answers.getInstance().logCustom(customEvent);
    }

    public static void logFabricErrorEventUnknown(final Context context, String fabricEventName) {
        // The double-brace initializer builds an anonymous HashMap subclass filled during
        // construction, so context must be non-null. Both keys and values are read from the
        // use_tracking string resources.
        Map<String, String> attributes = new HashMap<String, String>(){{
            put(context.getString(R.string.use_tracking_success), context.getString(R.string.use_tracking_success_no));
            put(context.getString(R.string.use_tracking_error_reason), context.getString(R.string.use_tracking_error_unknown));
        }};
        logFabricCustomEvent(fabricEventName, attributes);
    }

    public static String formattedDayOrMonth(int day) {
        // Pads single digits: 7 gives "07", while 10 and 31 are returned unchanged.
        return (day < 10) ? ("0" + day) : (day + "");
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
