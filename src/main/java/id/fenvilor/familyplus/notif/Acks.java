package id.fenvilor.familyplus.notif;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class Acks {
  // Timeout percobaan langsung; hasil RETRY diserahkan ke WorkManager.
  private static final int FAST_PATH_TIMEOUT_MS = 4000;

  private Acks() {}

  static void submit(Context context, AckRequest r, BroadcastReceiver.PendingResult pending) {
    Context app = context.getApplicationContext();
    // Catat "dalam antrean" lebih dulu; hasil kirim nanti dicatat lewat
    // AckSender.record.
    Store.logQueued(app, r);

    // 1. Enqueue dulu, sebelum percobaan langsung. unique-name = idempotencyKey
    //    dengan KEEP, jadi ack yang sama tidak diantre dua kali.
    OneTimeWorkRequest work =
        new OneTimeWorkRequest.Builder(AckWorker.class)
            .setInputData(r.toData())
            .setConstraints(
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
    // Enqueued before the direct attempt so the ack survives if the process dies mid-send. With
    // KEEP, a second submit for a pending key is dropped.
    WorkManager.getInstance(app)
        .enqueueUniqueWork(r.idempotencyKey, ExistingWorkPolicy.KEEP, work);

    // 2. Percobaan langsung di thread sendiri; receiver diselesaikan sesudahnya.
    new Thread(
            () -> {
              // This runs off the main thread because onReceive must not do network I/O; goAsync
              // keeps the broadcast alive meanwhile.
              try {
                AckSender.Reply reply = AckSender.send(app, r, FAST_PATH_TIMEOUT_MS);
                AckSender.record(app, r, reply);
                // Selain RETRY, hasilnya sudah final: tarik work dari antrean.
                if (reply.kind != AckSender.Kind.RETRY) {
                  // On RETRY the work is left queued. The worker and this thread may both send,
                  // but they carry the same Idempotency-Key.
                  WorkManager.getInstance(app).cancelUniqueWork(r.idempotencyKey);
                }
              } finally {
                // finish is reached even if send throws, so the broadcast is never left open.
                // pending may be null when not called from a receiver.
                if (pending != null) pending.finish();
              }
            },
            "familyplus-ack")
        .start();
  }
}
