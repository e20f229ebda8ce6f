/*
 * Hooks into OneSignal's notification service so that a push whose data has "kind" equal to the
 * reminder channel id and a non-empty "occurrence" id gets the same Done and Snooze buttons as a
 * local reminder. The buttons are built by Notifier.addActions from an Alarm made from the push
 * itself.
 */
package id.fenvilor.familyplus.notif;

import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import org.json.JSONObject;

/**
 * Adds the native Done and Snooze actions to remote OneSignal pushes whose
 * payload marks a Family+ task.
 */
public class PushExtension implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        JSONObject data = event.getNotification().getAdditionalData();
        // Pushes without data, or of another kind, pass through with no change.
        if (data == null || !Notifier.CHANNEL_ID.equals(data.optString("kind"))) return;

        String occurrenceId = data.optString("occurrence");
        if (occurrenceId.isEmpty()) return;
        // The alarm carries the push's Android notification id, so the Done and Snooze intents
        // refer to this notification. Its due time is the receive time and its snooze count starts
        // at 0.
        Alarm alarm = new Alarm(occurrenceId,
                event.getNotification().getAndroidNotificationId(),
                String.valueOf(event.getNotification().getTitle()),
                String.valueOf(event.getNotification().getBody()),
                System.currentTimeMillis(), 0);

        // The extender runs when OneSignal builds the notification, adding the actions to its
        // builder.
        event.getNotification().setExtender(builder -> {
            Notifier.addActions(event.getContext(), builder, alarm);
            return builder;
        });
    }
}
