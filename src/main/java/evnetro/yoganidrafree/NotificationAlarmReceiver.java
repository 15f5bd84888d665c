/*
 * Receives the repeating alarm broadcasts that YogaTimer.setNotifyAlarm schedules and rewrites the
 * ongoing status notification with the time left and a progress percentage. Each broadcast carries
 * a play flag, start and done times in wall-clock milliseconds, and a RemoteViews layout. While
 * playing, onReceive recomputes the values from the current time; otherwise it shows again the
 * values kept from the last playing broadcast. updateNotification fills the layout and posts it
 * under id 4233, the id YogaTimer.cancelNotification removes.
 */
package evnetro.yoganidrafree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * 
 * This class implements a broadcast receiver to receive intents 
 * from an alarm. It's used to regulary update the status notification 
 * with the passed time of the meditation.
 * 
 * 
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    
    // member variables
    private static final int NOTIFICATION_ID = 4233;
    /**
     * Static so that the values computed while playing carry over to later broadcasts, including
     * paused ones that don't recompute them.
     */
    private static int percent;
    private static int seconds;
    private static int minutes;
    YogaTimer yt;
        
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        boolean lb_play = intent.getBooleanExtra("play", false);
        // The long extras are widened to double so the division for percent is done in floating
        // point rather than truncated to zero.
        double lt_start_time = intent.getLongExtra("startTime", 0);
        double lt_done_time = intent.getLongExtra("doneTime", 0);
        RemoteViews view = (RemoteViews) intent.getParcelableExtra("remoteView");
        long now = System.currentTimeMillis();
        if (lb_play) {
            // Example: start 0, done 600000, now 150000 gives percent 25; left 125000 gives 125
            // seconds, then 2 minutes and 5 seconds.
            long left = (long) (lt_done_time - now);
            percent = (int) (((now - lt_start_time) / (lt_done_time - lt_start_time)) * 100);
            seconds = (int) (left / 1000);
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }

        // Pads single-digit seconds, so 2 minutes 5 seconds shows as "2:05".
        String sec = "";
        if (seconds < 10)
            sec = "0";
        CharSequence time_left = minutes + ":" + sec + seconds;
        CharSequence title = "Yoga Nidra Practice";
        // A negative minutes or seconds value means the end has passed, so nothing is
        // posted then.
        if (minutes >= 0 && seconds >= 0)
            updateNotification(context, context.getText(R.string.app_name), title, time_left,
                    Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR, 0, view, percent);
    }

    /**
     * Writes the progress, title and time into the passed layout, then wraps it in a notification
     * that opens YogaTimer when tapped.
     */
    public void updateNotification(Context context, CharSequence tickerText, CharSequence title_text,
            CharSequence time_left, int flags, int defaults, RemoteViews view, int percent) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        view.setProgressBar(R.id.progress, 100, percent, false);
        view.setTextViewText(R.id.text, title_text);
        view.setTextViewText(R.id.progress_time, time_left);

        int icon = R.drawable.icon_bar;

        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent notificationIntent = new Intent(context, YogaTimer.class);
        // Request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification(icon, tickerText, when);
        notification.contentIntent = contentIntent;
        notification.contentView = view;
        notification.flags = flags;
        notification.defaults = defaults;

        // Posting under the same id replaces the previous notification, so each alarm tick updates
        // one entry instead of adding another.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
