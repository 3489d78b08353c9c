/*
 * Persists the logged-in session in one private SharedPreferences file, with one key per field.
 * saveSession writes every Session field in a single edit. getSession rebuilds a Session from
 * those keys and, when the token is missing or empty, wipes all stored keys and returns null. Each
 * update and get pair reads or changes one field without touching the rest. logoutUser clears the
 * stored session before opening LoginActivity and finishing the caller.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.login.LoginActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionHelper {

    private final static String TAG = "SessionHelper";
    /**
     * These strings are the stored key names; renaming one makes values saved under the old name
     * unreachable.
     */
    private final static String PREFS_USERID_KEY = "SessionHelper.USERID_KEY";
    private final static String PREFS_TOKEN_KEY = "SessionHelper.TOKEN_KEY";
    private final static String PREFS_REFRESH_TOKEN_KEY = "SessionHelper.REFRESH_TOKEN_KEY";
    /**
     * Not part of Session: saveSession never writes it, and only the unread-count pair and
     * deleteSession touch it.
     */
    private final static String PREFS_MESSAGES_UNREAD_COUNT = "SessionHelper.MESSAGES_UNREAD_COUNT";
    /**
     * Name of the preferences file that holds every key above.
     */
    private final static String PREFS_NAME = "SessionHelper.PREFS";
    private final static String PREFS_AFFILIATE_ID = "SessionHelper.AFFILIATE_ID";
    private final static String PREFS_AFFILIATE_NAME = "SessionHelper.AFFILIATE_NAME";
    private final static String PREFS_BRANCH_ID = "SessionHelper.BRANCH_ID";
    private final static String PREFS_CHECKOUT_ID = "SessionHelper.CHECKOUT_ID";
    private final static String PREFS_NOTIFICATION_TYPE = "SessionHelper.NOTIFICATION_TYPE";
    private final static String PREFS_DEFAULT_PRODUCT_ID = "SessionHelper.DEFAULT_PRODUCT_ID";


    public static Session getSession(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return null;
        }
        // Absent keys fall back to 0 for user, affiliate and notification type, and to -1 for
        // branch, checkout and default product.
        Session session = new Session();
        session.setUserId(sp.getInt(PREFS_USERID_KEY, 0));
        String token = sp.getString(PREFS_TOKEN_KEY, "");
        session.setToken(token);
        session.setRefreshToken(sp.getString(PREFS_REFRESH_TOKEN_KEY, ""));
        session.setAffiliateId(sp.getInt(PREFS_AFFILIATE_ID, 0));
        session.setAffiliateName(sp.getString(PREFS_AFFILIATE_NAME, ""));
        session.setBranchId(sp.getInt(PREFS_BRANCH_ID, -1));
        session.setCheckoutId(sp.getInt(PREFS_CHECKOUT_ID, -1));
        session.setDefaultProductId(sp.getInt(PREFS_DEFAULT_PRODUCT_ID, -1));
        session.setNotificationType(sp.getInt(PREFS_NOTIFICATION_TYPE, 0));
        // The token decides validity, not the user ID. With a stored user ID but no token,
        // hasSession returns true, yet this call clears every key and returns null, after which
        // hasSession returns false.
        if (token.equals("")) {
            deleteSession(context);
            return null;
        }
        return session;
    }

    public static boolean hasSession(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return false;
        }
        // Only the user ID key is checked, so the stored token may still be empty.
        return sp.contains(PREFS_USERID_KEY);
    }

    private static void deleteSession(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        // Each removal is its own edit applied asynchronously. apply updates the in-memory values
        // at once, so a read right after sees the keys gone. Every key constant except the file
        // name is removed.
        sp.edit().remove(PREFS_USERID_KEY).apply();
        sp.edit().remove(PREFS_TOKEN_KEY).apply();
        sp.edit().remove(PREFS_REFRESH_TOKEN_KEY).apply();
        sp.edit().remove(PREFS_MESSAGES_UNREAD_COUNT).apply();
        sp.edit().remove(PREFS_AFFILIATE_ID).apply();
        sp.edit().remove(PREFS_AFFILIATE_NAME).apply();
        sp.edit().remove(PREFS_BRANCH_ID).apply();
        sp.edit().remove(PREFS_CHECKOUT_ID).apply();
        sp.edit().remove(PREFS_DEFAULT_PRODUCT_ID).apply();
        sp.edit().remove(PREFS_NOTIFICATION_TYPE).apply();
    }

    public static void logoutUser(Activity activity) {
        if (activity != null) {
            // Storage is cleared first; finishing the activity then keeps Back from returning to
            // it.
            deleteSession(activity);
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            Log.e(TAG, "Could not logout user");
        }
    }

    public static void updateToken(Context context, String token) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        // Only the access token changes; the refresh token and the other fields stay. Under the
        // SharedPreferences editor contract a null token removes the key, so the next getSession
        // reads "" and deletes the session.
        sp.edit().putString(PREFS_TOKEN_KEY, token).apply();
    }

    public static void updateNotificationMessagesUnreadCount(Context context, int messagesCount) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(PREFS_MESSAGES_UNREAD_COUNT, messagesCount).apply();
    }

    public static int getNotificationMessagesUnreadCount(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        // Returns 0 when nothing is stored or the context is null.
        return sp.getInt(PREFS_MESSAGES_UNREAD_COUNT, 0);
    }

    public static void updateSelectedAffiliateId(Context context, int affiliateId) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        // Changes only the stored value; a Session already returned by getSession keeps the old
        // affiliate ID.
        sp.edit().putInt(PREFS_AFFILIATE_ID, affiliateId).apply();
    }

    public static int getSelectedAffiliateId(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        return sp.getInt(PREFS_AFFILIATE_ID, 0);
    }

    public static void updateSelectedAffiliateName(Context context, String affiliateName) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putString(PREFS_AFFILIATE_NAME, affiliateName).apply();
    }

    public static String getSelectedAffiliateName(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return "";
        }
        return sp.getString(PREFS_AFFILIATE_NAME, "");
    }

    public static void updateSelectedBranchId(Context context, int branchId) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(PREFS_BRANCH_ID, branchId).apply();
    }

    public static int getSelectedBranchId(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        // Falls back to 0 when the key is absent, whereas getSession falls back to -1 for the same
        // key.
        return sp.getInt(PREFS_BRANCH_ID, 0);
    }

    public static void updateSelectedCheckoutId(Context context, int checkoutId) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(PREFS_CHECKOUT_ID, checkoutId).apply();
    }

    public static int getSelectedCheckoutId(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        // Falls back to 0 when absent, whereas getSession uses -1.
        return sp.getInt(PREFS_CHECKOUT_ID, 0);
    }

    public static void updateSelectedDefaultProductId(Context context, int defaultProductId) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(PREFS_DEFAULT_PRODUCT_ID, defaultProductId).apply();
    }

    public static int getSelectedDefaultProductId(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        // Falls back to 0 when absent, whereas getSession uses -1.
        return sp.getInt(PREFS_DEFAULT_PRODUCT_ID, 0);
    }

    public static void updateSelectedNotificationType(Context context, int notificationType) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(PREFS_NOTIFICATION_TYPE, notificationType).apply();
    }

    public static int getSelectedNotificationType(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return 0;
        }
        return sp.getInt(PREFS_NOTIFICATION_TYPE, 0);
    }

    public static void saveSession(Context context, Session session) {
        SharedPreferences sp = getSharedPreferences(context);
        if (sp == null) {
            return;
        }
        // The session must be non-null. One edit commits all fields together, so readers see
        // either the old set or the new one. A zero branch, checkout or default product ID is
        // stored as -1: saving branchId 0 makes getSession return branchId -1.
        sp.edit().putInt(PREFS_USERID_KEY, session.getUserId())
                .putString(PREFS_TOKEN_KEY, session.getToken())
                .putString(PREFS_REFRESH_TOKEN_KEY, session.getRefreshToken())
                .putInt(PREFS_AFFILIATE_ID, session.getAffiliateId())
                .putString(PREFS_AFFILIATE_NAME, session.getAffiliateName())
                .putInt(PREFS_BRANCH_ID, (session.getBranchId() == 0) ? -1 : session.getBranchId())
                .putInt(PREFS_CHECKOUT_ID, (session.getCheckoutId() == 0) ? -1 : session.getCheckoutId())
                .putInt(PREFS_DEFAULT_PRODUCT_ID, (session.getDefaultProductId() == 0) ? -1 : session.getDefaultProductId())
                .putInt(PREFS_NOTIFICATION_TYPE, session.getNotificationType())
                .apply();
    }

    /**
     * A null context yields null, which every caller treats as nothing stored.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            return null;
        }
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
