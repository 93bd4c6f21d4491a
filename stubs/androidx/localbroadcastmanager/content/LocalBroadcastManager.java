package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.localbroadcastmanager (not served by Maven Central): an in-process
 * broadcast bus. A broadcast goes to each receiver whose filter matches its action when it is
 * sent, and is delivered on the main looper unless the receiver was unregistered by then.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One bus for the application: a new application context (a new process) gets a new one.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> {
            if (r.receiver == receiver) {
                r.dead = true;
            }
            return r.dead;
        });
    }

    public boolean sendBroadcast(Intent intent) {
        List<Registration> targets = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (intent.getAction() != null && r.filter.matchAction(intent.getAction())) {
                    targets.add(r);
                }
            }
        }
        for (Registration target : targets) {
            mainHandler.post(() -> {
                if (!target.dead) {
                    target.receiver.onReceive(appContext, intent);
                }
            });
        }
        return !targets.isEmpty();
    }
}
