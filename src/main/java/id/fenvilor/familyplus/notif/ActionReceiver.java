package id.fenvilor.familyplus.notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;

/**
 * Menerima aksi tombol di notifikasi: SELESAI dan TUNDA.
 * <ul>
 * <li>SELESAI → notifikasi diganti jadi "Tercatat", notifikasi occurrence
 *     dibatalkan, ack lewat {@link Acks}, widget diperbarui.</li>
 * <li>TUNDA → notifikasi ditutup, alarm dijadwalkan ulang SNOOZE_MS
 *     kemudian, ack lewat {@link Acks}.</li>
 * </ul>
 */
public class ActionReceiver extends BroadcastReceiver {

  static final String ACTION_DONE = "id.fenvilor.familyplus.notif.DONE";
  static final String ACTION_SNOOZE = "id.fenvilor.familyplus.notif.SNOOZE";
  static final String EXTRA_ALARM = "alarm";

  private static final long SNOOZE_MS = 15 * 60 * 1000L;

  @Override
  public void onReceive(Context context, Intent intent) {
    Alarm alarm;
    try {
      // A missing extra also arrives here as a JSONException, via fromJson.
      alarm = Alarm.fromJson(intent.getStringExtra(EXTRA_ALARM));
    } catch (JSONException e) {
      // extra broadcast rusak/tidak lengkap: abaikan.
      return;
    }
    if (ACTION_DONE.equals(intent.getAction())) {
      Notifier.showRecorded(context, alarm);
      Notifier.cancel(context, alarm.occurrenceId);
      // goAsync is allowed once per broadcast; each branch calls it exactly once and Acks finishes
      // it.
      Acks.submit(context, AckRequest.done(alarm.occurrenceId), goAsync());
      Widgets.doneElsewhere(context, alarm.occurrenceId);
    } else if (ACTION_SNOOZE.equals(intent.getAction())) {
      // Notifikasi ditutup langsung, lalu alarm dijadwalkan ulang.
      NotificationManagerCompat.from(context).cancel(alarm.notificationId);
      // Raised before the ack is built, so the first snooze is numbered 1.
      alarm.snoozeCount++;
      // Counted from now, not from the original time: 15*60*1000 = 900000 ms.
      alarm.at = System.currentTimeMillis() + SNOOZE_MS;
      Notifier.schedule(context, alarm);
      Acks.submit(context, AckRequest.snooze(alarm.occurrenceId, alarm.snoozeCount), goAsync());
    }
  }
}
