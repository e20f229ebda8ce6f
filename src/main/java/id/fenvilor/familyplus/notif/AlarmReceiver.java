package id.fenvilor.familyplus.notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

/**
 * Dipanggil sistem saat alarm jatuh tempo: alarm dihapus dari Store, lalu
 * notifikasinya ditampilkan.
 */
public class AlarmReceiver extends BroadcastReceiver {

  static final String ACTION_FIRE = "id.fenvilor.familyplus.notif.FIRE";

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Alarm alarm = Alarm.fromJson(intent.getStringExtra(ActionReceiver.EXTRA_ALARM));
      // Reached only after the extra parsed; a bad extra leaves Store untouched.
      Store.removeAlarm(context, alarm.occurrenceId);
      Notifier.show(context, alarm);
    } catch (JSONException e) {
      // extra broadcast rusak/tak lengkap: abaikan.
    }
  }
}
