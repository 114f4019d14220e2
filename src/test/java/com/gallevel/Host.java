/*
 * Drives the app under Robolectric the way the Android system would between activities and
 * services. startServer launches a local Python HTTP server on port 18080 unless something already
 * listens there. bindServices creates each bound service, records it in the shared services map
 * and registers its binder for bindService. runStartedServices later uses that map to hand queued
 * start intents to the same instances. follow and idle turn the main looper until the app starts
 * an activity, then build it; signIn and connect chain these steps, so startServer and
 * bindServices run before any activity is built.
 */
package com.gallevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.gallevel.Services.DigitalResistanceService;
import com.gallevel.Services.ProxyVPNService;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.strongswan.android.logic.VpnStateService;

/**
 * Does what Android does for the app and Robolectric does not: the stub server, the services that
 * the activities bind, the services and activities that the app starts.
 */
class Host {
    /**
     * Keyed by service class and refilled on each bindServices call, so a start intent reaches the
     * same instance whose binder the activity holds.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The process launched by this JVM; stays null when another process was already listening on
     * the port.
     */
    private static Process server;

    static synchronized void startServer() throws Exception {
        // Skips the launch when a server from an earlier call or another process already accepts
        // connections, so repeated calls across tests launch at most one here.
        if (server == null && !listening(18080)) {
            server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "18080")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Kills the server when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls every 100 ms for up to about 10 seconds, and returns without error even if the
            // port never opens.
            for (int i = 0; i < 100 && !listening(18080); i++) Thread.sleep(100);
        }
    }

    static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates each service that the activities bind and hands its binder to them. */
    static void bindServices() {
        // Drops instances from an earlier test so the map holds only those whose binders are
        // registered now.
        services.clear();
        bind(new Intent().setClass(app(), ProxyVPNService.class));
        bind(new Intent().setClass(app(), DigitalResistanceService.class));
        bind(new Intent().setClass(app(), de.blinkt.openvpn.core.OpenVPNService.class)
                .setAction(de.blinkt.openvpn.core.OpenVPNService.START_SERVICE));
        bind(new Intent().setClass(app(), app.openconnect.core.OpenVpnService.class));
        bind(new Intent().setClass(app(), VpnStateService.class));
    }

    /**
     * Runs the service's onCreate, records it, and makes the application's bindService for this
     * intent deliver the binder from onBind; onBind is called once here, so every later bind
     * shares that binder.
     */
    private static void bind(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type, service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Loads the class named by the intent's component, turning a missing class into a test
     * failure; the intent needs a component.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs each intent that the app started a service with. */
    static void runStartedServices() {
        Intent intent;
        // Drains the start-service intents recorded by the shadow application, oldest first; a
        // service that bindServices did not create gives null from the map and throws.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Flags are 0 and the start id is always 1; the call runs on this thread.
            services.get(serviceClass(intent)).onStartCommand(intent, 0, 1);
        }
    }

    /** Waits for the app to start an activity, then starts it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Class<T> expected) throws Exception {
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] next = new Intent[1];
        // Each poll consumes one started-activity intent, so the first one found is the one
        // checked and an unexpected activity fails rather than being skipped.
        idle(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        ComponentName component = next[0].getComponent();
        // The message names the component actually started; an intent without a component fails
        // too.
        assertTrue(String.valueOf(component), component != null && component.getClassName().equals(expected.getName()));
        // Builds a new activity from that intent and runs it through setup, so the intent's extras
        // reach onCreate.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /**
     * Runs due main-looper tasks, then checks done; background threads get 10 ms between tries,
     * for up to about 10 seconds before failing.
     */
    static void idle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static MainActivity signIn() throws Exception {
        return signIn("demo", "demo1234");
    }

    /** Signs in through SplashScreen and returns the main screen. */
    static MainActivity signIn(String username, String password) throws Exception {
        startServer();
        bindServices();
        // Saved credentials let SplashScreen sign in without its form.
        SharedPreferenceHelper.setSharedPreferenceString(app(), "USERNAME", username);
        SharedPreferenceHelper.setSharedPreferenceString(app(), "PASSWORD", password);
        // SignInTest raises the server's message version to 100 to get a message shown over this
        // stored value.
        SharedPreferenceHelper.setSharedPreferenceInt(app(), "MESSAGE_VERSION", 99);
        // The splash is not kept; the main screen is reached only through the activity intent it
        // starts.
        Robolectric.buildActivity(SplashScreen.class).setup();
        return follow(MainActivity.class);
    }

    /** Chooses the service, its first country and first server, and taps Connect. */
    static void connect(MainActivity main, String service) throws InterruptedException {
        choose(main.mServicesSpinner, service);
        // Waits until the activity holds the chosen service and a country that
        // StaticContext.Services lists under it, so Connect acts on a complete choice.
        idle(() -> service.equals(main.mServiceToConnect) && main.mCountryToConnect != null
                && StaticContext.Services.optJSONObject(service).has(main.mCountryToConnect));
        main.btnConnect.performClick();
        // Connect is expected to have asked for the VPN permission.
        grantVpn(main);
    }

    /** The user accepts the VPN permission dialog that the activity asked for. */
    static void grantVpn(Activity activity) {
        // Takes the next activity started for result; if there is none, the next line fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult prepare = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK for that intent, which reaches the activity's onActivityResult with
        // the request code it used.
        shadowOf(activity).receiveResult(prepare.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(Spinner spinner, String item) throws InterruptedException {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects every matching position, so with duplicates the last one wins; an absent
            // item leaves the selection unchanged and the wait below times out.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        // Waits for the spinner to report the item, which can take looper turns after
        // setSelection.
        idle(() -> spinner.getSelectedItem().equals(item));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
