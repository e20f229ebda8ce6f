package id.fenvilor.familyplus.notif;

import androidx.work.Data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class AckRequest {
  final String idempotencyKey;
  final String occurrenceId;
  final String action;   // "done" | "snooze"
  final String deviceTime;

  AckRequest(String idempotencyKey, String occurrenceId, String action, String deviceTime) {
    this.idempotencyKey = idempotencyKey;
    this.occurrenceId = occurrenceId;
    this.action = action;
    this.deviceTime = deviceTime;
  }

  // Kunci idempotensi per occurrence+action. done dan snooze beda key.
  // Snooze diberi nomor agar key tiap snooze unik. Kirim ulang untuk
  // occurrence+action yang sama → key sama.
  static AckRequest done(String occurrenceId) {
    // The same occurrence always gives the same done key, so a resend after a lost reply is
    // recognised as the same ack.
    return new AckRequest(occurrenceId + ":done", occurrenceId, "done", isoNow());
  }

  static AckRequest snooze(String occurrenceId, int snoozeCount) {
    // The count must be new for each snooze: "abc" snoozed twice gives "abc:snooze:1" then
    // "abc:snooze:2", and an equal count would reuse a key and be deduplicated.
    return new AckRequest(
        occurrenceId + ":snooze:" + snoozeCount, occurrenceId, "snooze", isoNow());
  }

  static String isoNow() {
    // A new formatter on every call because SimpleDateFormat is not thread-safe; the UTC zone
    // makes the literal 'Z' suffix true.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  String path() {
    return "/api/fp/occurrences/" + occurrenceId + "/" + action;
  }

  String toBody() {
    try {
      return new JSONObject().put("device_time", deviceTime).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e); // tidak bisa terjadi
    }
  }

  // Antrean on-disk = Data WorkManager. deviceTime ikut disimpan, jadi
  // kiriman ulang tetap membawa waktu saat aksi dibuat.
  Data toData() {
    return new Data.Builder()
        .putString("idempotencyKey", idempotencyKey)
        .putString("occurrenceId", occurrenceId)
        .putString("action", action)
        .putString("deviceTime", deviceTime)
        .build();
  }

  static AckRequest fromData(Data d) {
    return new AckRequest(
        d.getString("idempotencyKey"),
        d.getString("occurrenceId"),
        d.getString("action"),
        d.getString("deviceTime"));
  }
}
