package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification helper under the name the app calls: its
 * builder runs on the framework's Notification.Builder.
 */
public class v {

    public static class b_2 {
        private final Notification.Builder builder;

        public b_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Title. */
        public b_2 b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public b_2 a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public b_2 b(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Intent sent when the notification is tapped. */
        public b_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Time shown. */
        public b_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Priority, from -2 (min) to 2 (max). */
        @SuppressWarnings("deprecation")
        public b_2 a(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Removed when tapped. */
        public b_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
