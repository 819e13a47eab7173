/*
 * Acts as the Android host for Robolectric tests. It keeps one real instance per service class,
 * connects the screen's bindings to those instances, and drains the main looper and Robolectric's
 * queue of started-service intents. A test builds it first: the constructor clears the
 * process-wide statics and registers both binders. The test then starts an activity through start,
 * startLauncher or startScreen, and each of these calls serve after setup. That way, services the
 * activity started while coming up have already run when the test looks. Bound and started calls
 * reach the same objects because they share the services map.
 */
package com.dranolix.songs.amardig;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric, which records started services and bindings without
 * running them: it answers the screen's bindings with the real services and delivers each started
 * service intent to the real service class, as Android would. Not a test.
 */
final class ScreenHost {
    /**
     * The test's application. Every intent and binding here is built against it, so matches made
     * with filterEquals compare like with like.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(). Each class maps to the single instance whose binder was handed
     * out, and later onStartCommand calls go to that same instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start id is 1 and every delivery
     * gets a new one.
     */
    private int startId;
    /**
     * Robolectric lists the screen's bindings among its started services; these are not started.
     */
    private final Intent audioBinding = new Intent("com.dranolix.songs.amardig.audio.action.START", null, app,
            AudioService.class);
    /**
     * This intent carries only a component. filterEquals compares action, data, type, component
     * and categories but not extras, so a cache intent that carries an action is not skipped by
     * serve.
     */
    private final Intent cacheBinding = new Intent(app, AudioCacheService.class);

    /**
     * The screen binds the audio service with several intents (START, PLAY); the screen and the
     * audio service bind the cache service with one plain intent, so the cache is there first.
     */
    ScreenHost() {
        // The Support Library's broadcast manager and the cache registry are process-wide statics
        // that Robolectric does not reset between tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both statics are cleared before any service is built below, so the services created here
        // never see a previous test's state.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Keyed by the exact intent, so only a bindService whose intent filter-equals cacheBinding
        // gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBinding, cacheBinding.getComponent(),
                service(AudioCacheService.class).onBind(cacheBinding));
        // Keyed by component name rather than by intent, so every intent the screen binds with,
        // START or PLAY, gets the one binder obtained here from a plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The cast holds because each entry is stored under the class it was built from.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; later calls for the same class return this instance
            // without creating it again.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and every started service intent until nothing is left to do.
     */
    void serve() {
        // Runs what setup posted first, so any startService calls it made are queued before the
        // queue is polled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns. The loop ends only when a delivery
        // and the idle after it leave the queue empty. Services started by a delivered intent are
        // picked up in later passes.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only exact filter matches are skipped. An audio intent with a PLAY action differs
            // from audioBinding's START and is delivered.
            if (intent.filterEquals(audioBinding) || intent.filterEquals(cacheBinding)) {
                continue;
            }
            deliver(intent);
            // Lets work the service posted to the main thread run before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An IntentService handles the intent on a fresh instance, as its worker would; any other
     * service gets it through onStartCommand on its one instance.
     */
    void deliver(Intent intent) {
        try {
            // The intent must be explicit; an intent without a component fails here with a
            // NullPointerException.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // A new instance per intent, never stored in services, so no state carries over
                // between intents handled this way.
                IntentService service = (IntentService) Robolectric.buildIntentService(
                        cls.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is looked up on IntentService and made
                // accessible. invoke still dispatches to the subclass's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                // Destroyed after the single intent, as an IntentService stops once its queue is
                // empty.
                service.onDestroy();
            } else {
                // Reuses the bound instance, so state set through the binder is visible when the
                // intent is handled. Flags are always 0.
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside onHandleIntent also ends the test here, wrapped.
            throw new AssertionError(e);
        }
    }

    <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // services are served.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Serves what the activity started while coming up, so the returned screen already
        // reflects those services.
        serve();
        return controller;
    }

    /**
     * Starts the activity that the manifest names as the app's launcher.
     */
    ActivityController<? extends Activity> startLauncher() throws ClassNotFoundException {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match. If the manifest declares no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setClassName makes the query intent explicit, and it becomes the activity's launch
        // intent, so getIntent still shows MAIN and LAUNCHER.
        return start(Class.forName(name).asSubclass(Activity.class), main.setClassName(app, name));
    }

    /**
     * A row of the screen's list, scrolled into view as a user would and laid out as the next frame
     * would.
     */
    static View row(Activity screen, int index) {
        // The layout must have a RecyclerView with id recycler; anything else fails the cast.
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // scrollToPosition only records a pending position. The measure and layout below apply it.
        rows.scrollToPosition(index);
        // Measured EXACTLY at the view's current size, so the pass keeps its bounds and only the
        // children are laid out again.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        // Returns the holder only if the row was laid out by the pass above; otherwise the holder
        // is null and this line throws.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Starts the screen with a plain explicit intent and returns it after serve has run.
     */
    Audio624025 startScreen() {
        return start(Audio624025.class, new Intent(app, Audio624025.class)).get();
    }
}
