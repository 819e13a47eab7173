// Stand-in for the OneSignal push-notification service behind
// one_signal_preferences: it only records whether the user's subscription is on.
package com.dranolix.songs.amardig;

public final class PushNotifications {

    private static boolean subscribed = true;

    private PushNotifications() {
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }
}
