/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry serves: broadcasts
 * inside this process. A broadcast reaches every registered receiver whose IntentFilter matches,
 * on the main thread, after the sender returns.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Unlike the support library, which keeps its first instance, this replaces the singleton
        // when a different application context arrives, and the new instance starts with no
        // registrations.
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(Pair.create(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).first == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
                if (registration.first == receiver) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return true when at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
                // With resolve false, only the intent's own type is matched, whereas the library
                // resolves the type through the content resolver first.
                if (registration.second.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    receivers.add(registration.first);
                }
            }
        }
        if (receivers.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : receivers) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(context, intent);
                    }
                }
            }
        });
        return true;
    }
}
