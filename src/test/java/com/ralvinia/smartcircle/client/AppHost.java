/*
 * Boots the app's real Application at a fixed API level and steps through the activities and
 * services it asks for, as Android would. start resets SDK_INT, the app's static setting caches
 * and StateMachine's c before the Application is created lazily; managedHome and startArmed build
 * on it. follow and waitForActivity consume queued activity intents, and run builds a service from
 * the last intent the app started it with. startFtp and startBackend bring up the local servers
 * the app talks to.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.HomeActivity;
import com.ralvinia.smartcircle.client.ui.SetupWizActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (JOBS.md): creates the real Application at the phone's API level and follows
 * what the app starts, the way Android would. Test classes carry @LazyApplication(LazyLoad.ON).
 */
public final class AppHost {

    /**
     * The API level every test passes to start.
     */
    public static final int SUPPORTED_SDK = 22;

    private AppHost() {
    }

    /** Creates the Application from the manifest with Build.VERSION.SDK_INT set to sdk first. */
    public static Application start(int sdk) {
        // Set before RuntimeEnvironment.getApplication below, which under LazyLoad.ON creates the
        // Application, so code run at creation already reads this level. The caches are cleared
        // before that call for the same reason.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // The app keeps these in statics; a new Application in the same class loader starts clean.
        for (String cache : new String[] {"cacheFloat", "cacheLong", "cacheString", "cacheInteger", "cacheBoolean", "cacheDate"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(SettingsFacade.class, cache)).clear();
        }
        Application app = RuntimeEnvironment.getApplication();
        // StateMachine's static c is replaced with the new Application on every start.
        ReflectionHelpers.setStaticField(StateMachine.class, "c", app);
        return app;
    }

    /**
     * The real Apache FtpServer on this machine's port 21, where the hosts file sends the app's FTP
     * host names, with one user whose files land under home.
     */
    public static FtpServer startFtp(String user, String password, File home) throws Exception {
        // Created first, since the account's home directory must exist.
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Bound to the loopback address only, on the standard FTP port.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        // A fresh user manager, so the account added below is the only one.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        // The sole authority; a test removes it to make the server refuse writes while still
        // accepting the login.
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Starts stubs/backend (the back-end replacement) on this machine with the given data file. */
    public static void startBackend(String dataFile, String saveFile) throws Exception {
        // Backend is loaded by name and its static main run by reflection. Its arguments are the
        // data file, a keystore, the keystore's password, and the file the back end writes what it
        // receives to.
        Class.forName("Backend").getMethod("main", String[].class).invoke(null, (Object) new String[] {
                dataFile, "src/test/resources/tls/backend.p12", "changeit", saveFile});
    }

    public static void stopBackend() throws Exception {
        // Calls the static stop of the same class.
        Class.forName("Backend").getMethod("stop").invoke(null);
    }

    /**
     * A first start as the user goes through it: the launcher, Terms (Agree), the setup wizard
     * (skip device admin), then Home in managed mode; the services started so far are passed over.
     */
    public static HomeActivity managedHome() {
        Application app = start(SUPPORTED_SDK);
        Robolectric.buildActivity(SetupWizActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Dropped, so the follow below takes the next request for Terms.
        shadowOf(app).getNextStartedActivity(); // the Application's own request for Terms
        follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // The skip handler is called with a null view.
        follow(SetupWizActivity.class).skipAdminClicked(null);
        // Takes every service started so far, so later checks see only new ones.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return follow(HomeActivity.class);
    }

    /**
     * The first start: Terms agreed (which registers the receivers and starts the services), setup
     * done, armed, with the given settings on; the activities asked for so far are passed over.
     */
    public static Application startArmed(String... on) {
        Application app = start(SUPPORTED_SDK);
        follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // Marks setup as done without running the wizard.
        SettingsFacade.updateBooleanSetting(app, "AppSetupReady", true);
        SettingsFacade.updateBooleanSetting(app, "armedMode", true);
        for (String setting : on) {
            SettingsFacade.updateBooleanSetting(app, setting, true);
        }
        // Drops the activities requested so far, so a later follow or waitForActivity starts from
        // here.
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    /** Builds and starts the service of that class from the last intent the app started it with. */
    public static <T extends Service> ServiceController<T> run(Application app, Class<T> type) {
        Intent started = null;
        // Every start is scanned and a later match overwrites an earlier one: if the service was
        // started three times, the third intent is used.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull("the app did not start " + type.getSimpleName(), started);
        ServiceController<T> service = Robolectric.buildService(type, started);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        return service;
    }

    /** Waits up to 10 s for the app to start an activity of the given class (or action); others are passed over. */
    public static Intent waitForActivity(String name) throws InterruptedException {
        // 100 rounds of 100 ms make the 10 s; each round idles the main looper first so queued
        // starts are made.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent without a component is matched by its action; every intent that does
                // not match is consumed and lost.
                if (name.equals(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction())) {
                    return next;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " was not started");
    }

    /** Waits up to 3 s for the live threads in the run() of that class (a service's loop) to number count. */
    public static void assertLoops(Class<?> type, long count) throws InterruptedException {
        // Starts at -1 so the loop counts at least once, even when count is 0.
        long running = -1;
        for (int i = 0; i < 30 && running != count; i++, Thread.sleep(100)) {
            // Counts threads whose stack has a run frame of exactly this class; a loop in a nested
            // or anonymous class carries another class name and is not counted.
            running = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                    frame -> frame.getClassName().equals(type.getName()) && frame.getMethodName().equals("run"))).count();
        }
        assertEquals(type.getSimpleName() + " loops", count, running);
    }

    /** Takes the next activity the app asked for, checks its class, and runs it to resumed. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + type.getSimpleName(), next);
        // Fails if the next activity is of another class, so callers must follow activities in the
        // order the app asks for them.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
