// Stand-in for the Android support library's NotificationCompat (an AAR only), under the method names the game calls.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    /** Wraps the platform's Notification.Builder. */
    public static class Builder {
        private final Context context;
        private final Notification.Builder builder;

        public Builder(Context context) {
            this.context = context;
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon with the application's icon (the caller's argument was lost). */
        public Builder a() {
            builder.setSmallIcon(context.getApplicationInfo().icon);
            return this;
        }

        /** setContentTitle */
        public Builder a(String title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public Builder b(String text) {
            builder.setContentText(text);
            return this;
        }

        /** A setter whose argument the caller lost; it changes nothing. */
        public Builder b() {
            return this;
        }

        /** setContentIntent */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setProgress */
        public Builder a(int max, int progress) {
            builder.setProgress(max, progress, false);
            return this;
        }

        /** build */
        public Notification c() {
            return builder.build();
        }
    }
}
