/*
 * Receives push messages from the Umeng SDK and turns each one into a system notification that
 * opens RedirectActivity. onMessage reads the JSON in the intent's "body" extra, wraps it in a
 * UMessage and hands it to notification(). notification() builds the redirect intent and gets the
 * notification from the nested NotificationManage helpers. NotificationManage keeps one cached
 * NotificationManager in a static field and builds notifications whose sound and vibration depend
 * on the device ringer mode. showNotification is a separate path that builds a notification from a
 * custom RemoteViews layout instead.
 */
package com.caldevio.core.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import java.util.List;

public class UmengPushService extends UmengBaseIntentService {

    private static final String TAG = UmengPushService.class.getName();

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The base class sees the intent before any parsing here, so it still runs even when the
        // parsing below throws.
        super.onMessage(context, intent);
        String message;
        UMessage msg = null;
        try {
            message = intent.getStringExtra("body");
            // Any exception from parsing or from building and posting the notification is caught
            // below and only logged, so that message produces no notification.
            JSONObject jsonObject = new JSONObject(message);
            msg = new UMessage(jsonObject);
            notification(msg, intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Builds a notification through the legacy field API. The builder only supplies a base
     * Notification; the icon, default sound and vibration, a RemoteViews layout with the message
     * title and text, and the click intent are then set directly. It always posts under id 103
     * with request code 0, so each call replaces the notification from the previous call.
     */
    public void showNotification(Context context, UMessage msg, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setAutoCancel(true);
        Notification mNotification = builder.build();
        mNotification.icon = R.drawable.app_icon;
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_view);
        contentView.setImageViewResource(R.id.notification_large_icon, R.drawable.app_icon);
        contentView.setTextViewText(R.id.notification_title, msg.title);
        contentView.setTextViewText(R.id.notification_text, msg.text);

        mNotification.contentView = contentView;


        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Assigning flags replaces the whole bit set, leaving auto-cancel as the only flag.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.contentIntent = contentIntent;


        mNotificationManager.notify(103, mNotification);

    }

    /**
     * Takes the class name of the top activity of the current task, or null when the list comes
     * back empty. It passes that name to RedirectActivity together with the push flag and uses the
     * message's redirect_uri as the intent data.
     */
    private void notification(UMessage msg, Intent pintent) {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        String runningActivity = rti.isEmpty() ? null : rti.get(0).topActivity.getClassName();
        String redirectUri = msg.extra.get("redirect_uri");
        Intent intent = new Intent(this, RedirectActivity.class);
        intent.setData(Uri.parse(redirectUri));
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(RedirectActivity.EXTRA_FLAG, RedirectActivity.FLAG_PUSH);
        intent.putExtra(RedirectActivity.EXTRA_RUNNING_ACTIVITY, runningActivity);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent for request code 1 but
        // replaces its extras with this intent's.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = NotificationManage.getInstance(getApplicationContext());
        Notification n = NotificationManage.generalNotification(getApplicationContext(), mainIntent, 1, R.drawable.app_icon, null,
                msg.title, msg.title, msg.text, true);


        // Notification id 1 is fixed, so each new push replaces the one already shown instead of
        // adding another.
        nm.notify(1, n);
    }

    public static class NotificationManage {
        /**
         * Cached by the first getInstance call and shared by every later caller.
         */
        private static NotificationManager mNotificationManager;

        /**
         * Fetches the NotificationManager from the given context on first use; later calls ignore
         * the context and return the cached instance.
         */
        public static NotificationManager getInstance(Context context) {
            if (mNotificationManager == null) {
                return mNotificationManager = (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);
            }

            return mNotificationManager;
        }

        /**
         * Cancels every notification this app has posted. A null context does nothing, and any
         * Throwable is swallowed.
         */
        public static void clearAllLWNotification(Context context) {
            try {
                if (context != null) {
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancelAll();
                }
            } catch (Throwable e) {
                // Ignore
            }
        }

        /**
         * Builds an auto-cancelling notification but does not post it; the caller posts it through
         * the NotificationManager with its own id.
         */
        public static Notification generalNotification(Context context, PendingIntent intent, int notficationId,
                                                       int notifyIconId, Bitmap largeIcon, String tickerText, String title, String text, boolean isRemind) {

            if (largeIcon == null) {
                BitmapDrawable bitmap = (BitmapDrawable) KaDaApplication.getInstance().getResources().getDrawable(notifyIconId);
                // When the drawable for notifyIconId resolves to null, the app icon's bitmap is
                // used instead.
                if (bitmap != null) {
                    largeIcon = bitmap.getBitmap();
                } else {
                    BitmapDrawable bitmap1 = (BitmapDrawable) KaDaApplication.getInstance().getResources().getDrawable(
                            R.drawable.app_icon);
                    largeIcon = bitmap1.getBitmap();
                }

            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(text);

            builder.setTicker(tickerText);
            builder.setContentIntent(intent);
            // Only-alert-once keeps re-posts under the same id silent. The light is ARGB green,
            // blinking 5000 ms on and 5000 ms off.
            builder.setAutoCancel(true).setOnlyAlertOnce(true).setLights(0xff00ff00, 5000, 5000);

            int defaults = 0x0;
            // Sound is added only in normal ringer mode, while vibration is added whenever
            // isRemind is true. For example, in vibrate mode defaults ends up as DEFAULT_VIBRATE
            // alone.
            if (isRemind) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audio.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    defaults |= Notification.DEFAULT_SOUND;
                }

                defaults |= Notification.DEFAULT_VIBRATE;
            }

            // With isRemind false, defaults stays 0 and setDefaults is skipped, so the
            // notification has no default sound or vibration.
            if (defaults != 0x0) {
                builder.setDefaults(defaults);
            }

            return builder.build();

        }

    }

}
