/*
 * Posts one acknowledgement to the backend over HttpURLConnection and turns the HTTP outcome into
 * a Reply whose kind tells the caller whether to stop or retry. The base URL and token are read
 * from Store on each call, so a send made before sign-in fails at once. record then maps the kind
 * to a status string for the internal log.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Mengirim ack ke backend dan mengklasifikasi hasilnya. */
final class AckSender {
  private AckSender() {}

  enum Kind { SENT, DUPLICATE, RETRY, FAILED }

  /**
   * detail is null for SENT and DUPLICATE; for every other kind it holds a user-facing reason.
   */
  static final class Reply {
    final Kind kind;
    final String detail;

    Reply(Kind kind, String detail) {
      this.kind = kind;
      this.detail = detail;
    }
  }

  /**
   * Klasifikasi kode status:
   * <ul>
   * <li>201 → SENT</li>
   * <li>200 → DUPLICATE</li>
   * <li>401 → FAILED, sesi habis</li>
   * <li>403/404 → FAILED, tugas tidak bisa ditandai</li>
   * <li>429 & 5xx → RETRY</li>
   * <li>kode lain → FAILED</li>
   * </ul>
   * Gagal transport (IOException) → RETRY.
   */
  static Reply send(Context c, AckRequest r, int timeoutMs) {
    String baseUrl = Store.baseUrl(c);
    String token = Store.token(c);
    // Belum masuk di app: tidak ada yang bisa dikirim.
    if (baseUrl.isEmpty() || token.isEmpty()) {
      return new Reply(Kind.FAILED, "belum masuk di app");
    }

    HttpURLConnection conn = null;
    try {
      // The request path is appended directly to baseUrl, e.g. baseUrl +
      // "/api/fp/occurrences/abc/done".
      conn = (HttpURLConnection) new URL(baseUrl + r.path()).openConnection();
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      // The stored token is sent as the whole Authorization value; no scheme prefix is added here.
      conn.setRequestProperty("Authorization", token);
      // A repeat with the same key should get 200 back, which is reported as DUPLICATE rather than
      // SENT.
      conn.setRequestProperty("Idempotency-Key", r.idempotencyKey);

      try (OutputStream out = conn.getOutputStream()) {
        out.write(r.toBody().getBytes(StandardCharsets.UTF_8));
      }

      int code = conn.getResponseCode();
      if (code == 201) return new Reply(Kind.SENT, null);
      if (code == 200) return new Reply(Kind.DUPLICATE, null);
      if (code == 401) return new Reply(Kind.FAILED, "sesi habis, masuk ulang di app");
      if (code == 403 || code == 404) {
        return new Reply(Kind.FAILED, "tidak bisa menandai tugas ini (" + code + ")");
      }
      // For example, 503 gives RETRY, while 400 falls through to FAILED below.
      if (code == 429 || code >= 500) {
        return new Reply(Kind.RETRY, "server " + code + ", dicoba lagi");
      }
      return new Reply(Kind.FAILED, "ditolak server (" + code + ")");
    } catch (IOException e) {
      return new Reply(Kind.RETRY, "offline, menunggu jaringan");
    } finally {
      // Runs on every return path, including the early returns on the status code.
      if (conn != null) conn.disconnect();
    }
  }

  /** Catat hasil kirim ke log internal. */
  static void record(Context c, AckRequest r, Reply reply) {
    String status;
    switch (reply.kind) {
      case SENT: status = "sent"; break;
      case DUPLICATE: status = "duplicate"; break;
      // RETRY is logged as "queued" because the ack stays waiting for a later attempt.
      case RETRY: status = "queued"; break;
      default: status = "failed";
    }
    Store.logStatus(c, r, status, reply.detail);
  }
}
