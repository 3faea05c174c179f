/*
 * Keeps the subscribed flag in its own preferences file, separate from the app settings.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The subscribed flag as the billing wrapper last found it; false until set.
 */
public class SubscriptionStore {
    private static final String KEY_SUBSCRIBED = "subscribed";

    private final SharedPreferences prefs;

    public SubscriptionStore(Context context) {
        prefs = context.getSharedPreferences("Subscription", Context.MODE_PRIVATE);
    }

    public boolean isSubscribed() {
        return prefs.getBoolean(KEY_SUBSCRIBED, false);
    }

    public void setSubscribedStatus(boolean subscribed) {
        // apply() writes in the background; an isSubscribed() call on this same store still sees
        // the new value at once.
        prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }
}
