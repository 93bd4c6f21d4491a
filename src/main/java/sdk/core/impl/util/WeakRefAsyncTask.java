package sdk.core.impl.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task that holds its owner weakly: onPreExecute runs on the calling thread,
 * doInBackground on the SDK's worker thread and onPostExecute on the main thread, each only while
 * the owner is alive.
 */
public abstract class WeakRefAsyncTask<Ref, Params, Result> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "qn-sdk-task");
        thread.setDaemon(true);
        return thread;
    });

    private final WeakReference<Ref> ref;

    protected WeakRefAsyncTask(Ref ref) {
        this.ref = new WeakReference<>(ref);
    }

    @SafeVarargs
    public final void execute(Params... params) {
        Ref owner = ref.get();
        if (owner == null) {
            return;
        }
        onPreExecute(owner);
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Ref background = ref.get();
            if (background == null) {
                return;
            }
            Result result = doInBackground(background, params);
            main.post(() -> {
                Ref post = ref.get();
                if (post != null) {
                    onPostExecute(post, result);
                }
            });
        });
    }

    protected abstract Result doInBackground(Ref ref, Params... params);

    protected abstract void onPreExecute(Ref ref);

    protected abstract void onPostExecute(Ref ref, Result result);
}
