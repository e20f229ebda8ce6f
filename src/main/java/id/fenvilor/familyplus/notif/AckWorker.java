/*
 * A WorkManager job that rebuilds the AckRequest from its input data, sends it with a 15-second
 * timeout and logs the result.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Mengirim AckRequest yang disimpan di InputData-nya. Backoff dan syarat
 * jaringan dipasang di {@link Acks} saat work diantre.
 */
public class AckWorker extends Worker {

  private static final int TIMEOUT_MS = 15000;

  public AckWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public ListenableWorker.Result doWork() {
    Context c = getApplicationContext();
    AckRequest r = AckRequest.fromData(getInputData());
    AckSender.Reply reply = AckSender.send(c, r, TIMEOUT_MS);
    AckSender.record(c, r, reply);
    // RETRY lets WorkManager run the job again later, FAILED ends it for good, and SENT and
    // DUPLICATE both count as success.
    switch (reply.kind) {
      case RETRY: return ListenableWorker.Result.retry();
      case FAILED: return ListenableWorker.Result.failure();
      default: return ListenableWorker.Result.success();
    }
  }
}
