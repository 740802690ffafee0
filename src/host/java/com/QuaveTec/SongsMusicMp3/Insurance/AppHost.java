package com.QuaveTec.SongsMusicMp3.Insurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;

/**
 * The app's start, with Robolectric as its host: it launches Audio547331 and plays the host's
 * part and no more. It runs the services the app starts, hands the bound AudioCacheService to the
 * activity and idles the main looper, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Runs the test without a test runner; the exit code is 0 only when start passed, so a script
     * can check it.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The cache's binder has to be registered before the activity is built, because onCreate
        // binds to AudioCacheService.
        Audio547331 screen = launch(bindCache());
        ListView list = screen.getListView();
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    /**
     * A mounted external storage and an AudioCacheService that a bindService gets.
     */
    static AudioCacheService bindCache() {
        Application application = RuntimeEnvironment.getApplication();
        // The cache folder is on external storage, so storage is marked mounted before the service
        // is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(application, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        // Any bindService for this component gets this instance's binder, so the activity and
        // settle share one service.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), cache.onBind(intent));
        return cache;
    }

    static Audio547331 launch(AudioCacheService cache) throws Exception {
        Audio547331 screen = Robolectric.buildActivity(Audio547331.class).setup().get();
        settle(cache);
        return screen;
    }

    /**
     * Runs the services started so far, and those they start, and idles the main looper, until
     * nothing is left to do. Intents for AudioCacheService go to the given instance.
     */
    static void settle(AudioCacheService cache) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Work already posted to the main looper, such as the service connection, runs before
        // started services are looked at.
        shadowOf(Looper.getMainLooper()).idle();
        // A service started while another runs is picked up on a later pass; the loop ends once
        // none are left.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            run(intent, cache);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As Android runs a started service: an IntentService is created, handles the intent on its
     * own and is destroyed.
     */
    @SuppressWarnings("unchecked")
    static void run(Intent intent, AudioCacheService cache) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Robolectric records a bindService as a start too; that one has no action
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
            return;
        }
        // The service is destroyed only after onHandleIntent returns, so its cancelled flag stays
        // false while it handles the intent.
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        // getDeclaredMethod finds only a method the class declares itself, so each started
        // IntentService must override onHandleIntent.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        service.destroy();
    }
}
