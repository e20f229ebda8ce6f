package id.fenvilor.familyplus.notif;

import org.json.JSONException;
import org.json.JSONObject;

/** Satu alarm; dibawa sebagai JSON di extra Intent. */
final class Alarm {
  final String occurrenceId;
  final int notificationId; // tetap sama saat ditunda
  final String title;
  final String body; // boleh kosong bila payload tidak memuatnya
  long at;
  int snoozeCount;

  Alarm(String occurrenceId, int notificationId, String title, String body, long at, int snoozeCount) {
    this.occurrenceId = occurrenceId;
    this.notificationId = notificationId;
    this.title = title;
    this.body = body;
    this.at = at;
    this.snoozeCount = snoozeCount;
  }

  // Id notifikasi deterministik dari occurrenceId, supaya occurrenceId yang
  // sama selalu mengenai notifikasi yang sama. Bit tanda dibuang agar hasil
  // positif, lalu hasilnya dimulai dari 1000.
  static int localId(String occurrenceId) {
    // Range is 1000..1000000999, so adding 1000 cannot overflow. Example: hash -1 → 2147483647 →
    // 147483647 → 147484647. Different ids can still map to the same number.
    return (occurrenceId.hashCode() & 0x7fffffff) % 1000000000 + 1000;
  }

  static Alarm local(String occurrenceId, String title, String body, long at) {
    return new Alarm(occurrenceId, localId(occurrenceId), title, body, at, 0);
  }

  JSONObject toJson() {
    try {
      return new JSONObject()
          .put("occurrenceId", occurrenceId)
          .put("notificationId", notificationId)
          .put("title", title)
          .put("body", body)
          .put("at", at)
          .put("snoozeCount", snoozeCount);
    } catch (JSONException e) {
      throw new IllegalStateException(e); // tidak bisa terjadi
    }
  }

  static Alarm fromJson(String json) throws JSONException {
    // A null extra becomes a JSONException so callers catch one type only.
    if (json == null) throw new JSONException("alarm kosong");
    JSONObject o = new JSONObject(json);
    // Only body and snoozeCount are optional. A missing body becomes "", so sameAs can call
    // body.equals.
    return new Alarm(
        o.getString("occurrenceId"),
        o.getInt("notificationId"),
        o.getString("title"),
        o.optString("body", ""),
        o.getLong("at"),
        o.optInt("snoozeCount", 0));
  }

  /**
   * Sama isi bila waktu, judul, dan body sama; {@code occurrenceId} tidak
   * dibandingkan.
   */
  boolean sameAs(Alarm other) {
    // notificationId and snoozeCount are not compared either; other null gives false.
    return other != null && at == other.at && title.equals(other.title)
        && body.equals(other.body);
  }
}
