/*
 * Plays one run of the app on a simulated device, steered by system properties, and prints what
 * happened instead of asserting. It installs the APKs named in "apps", then takes one of two
 * paths: with "install" set it sends a package-verification broadcast and prints the result and
 * the container's IME list; otherwise it opens ShortcutSentinelActivity with a shortcut or
 * notification intent and prints each activity started. Both paths share one PersonaManager,
 * handed to the app's base context first so that components asking for the "persona" service get
 * this instance and hear its state changes. The static helpers are reused by the tests in this
 * package.
 */
package com.sec.knox.packageverifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.os.AsyncTask;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (see README): plays the device that runs the app, on the input given as
 * -D properties, and prints what happened. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    /**
     * Used both as the installer package's uid and as the KNOXVerificationInstallerUid extra, so
     * the two always match.
     */
    private static final int INSTALLER_UID = 10100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packages = app.getPackageManager();
    /**
     * One container manager for the whole run; launch() locks and unlocks it, and verify() reads
     * its IME list.
     */
    private final PersonaManager persona = new PersonaManager();
    /**
     * Key for the container's state and app lists; launch() and verify() both use it.
     */
    private final int user = UserHandle.myUserId();

    @Test
    public void run() throws Exception {
        handPersonaService(app, persona);
        // With "apps" unset, the default "" splits to a single empty entry, which is skipped;
        // "a.apk,,b.apk" installs two packages.
        for (String apk : System.getProperty("apps", "").split(",")) {
            if (!apk.isEmpty()) {
                install(apk);
            }
        }
        if (System.getProperty("install") != null) {
            // The absolute path is what goes into the broadcast's KNOXVerificationPackagePath
            // extra.
            verify(new File(System.getProperty("install")).getAbsolutePath(), System.getProperty("installer"));
        } else {
            launch();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log.WARN and every higher level pass, so warnings and errors from the two tags are
            // printed and lower levels are dropped.
            if (item.type >= Log.WARN && (item.tag.equals("ShortcutSentinelActivity")
                    || item.tag.equals("KnoxPackageVerifier"))) {
                System.out.println("logged: " + item.msg);
            }
        }
    }

    private void install(String apk) {
        // Reading activities and services lets installed packages answer component lookups; an
        // unreadable file gives null and stops the run instead of being skipped.
        PackageInfo info = packages.getPackageArchiveInfo(apk,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        if (info == null) {
            throw new IllegalArgumentException("cannot read " + apk);
        }
        shadowOf(packages).installPackage(info);
        System.out.println("installed " + info.packageName);
    }

    private void launch() throws Exception {
        String notification = System.getProperty("notification");
        // A notification component takes precedence over a shortcut; both are flattened names such
        // as "com.example.notes/.Main".
        Intent launchIntent = new Intent().setComponent(ComponentName.unflattenFromString(
                notification != null ? notification : System.getProperty("shortcut")));
        if (notification != null) {
            // Wrapped the same way notificationSendsItsPendingIntent builds it: a
            // "launchContentIntent" action carrying the PendingIntent.
            PendingIntent content = PendingIntent.getActivity(app, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            launchIntent = new Intent("launchContentIntent").putExtra("pendingIntent", content);
        }
        // True only when the "locked" property equals "true", ignoring case.
        boolean locked = Boolean.getBoolean("locked");
        if (locked) {
            // Locked before the sentinel is built, so it sees a locked container from its first
            // lifecycle step.
            persona.setState(user, PersonaState.LOCKED);
        }
        ActivityController<ShortcutSentinelActivity> sentinel = Robolectric.buildActivity(ShortcutSentinelActivity.class,
                new Intent(app, ShortcutSentinelActivity.class).putExtra("launchIntent", launchIntent));
        // The task list must show the sentinel on top before setup, as on a device where it has
        // just opened.
        setTop(app, sentinel.get().getComponentName());
        sentinel.setup();
        // A locked launch is only posted to the main looper after the background wait, so the wait
        // comes first and the idle after it delivers the launch.
        waitForBackgroundLaunch();
        ShadowLooper.idleMainLooper();
        boolean anyStarted = reportStarted();
        if (locked) {
            System.out.println("container unlocked");
            // Unlocking after the first report lets the output show what the unlock itself
            // triggers.
            persona.setState(user, PersonaState.ACTIVE);
        }
        // Three seconds of looper time reaches the sentinel's timed top-of-task check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // |= keeps true if either round started something.
        anyStarted |= reportStarted();
        if (!anyStarted) {
            System.out.println("no activity started");
        }
        System.out.println("sentinel finishing: " + sentinel.get().isFinishing());
    }

    /** Prints each activity started since the last call and keeps the task list's top true to it. */
    private boolean reportStarted() {
        boolean any = false;
        // Drains the queue of started intents; any becomes true after each intent handled, and the
        // loop ends when the queue returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            System.out.println("started " + started.getComponent().flattenToShortString());
            // Moving the started component to the top keeps a later top-of-task check from seeing
            // the sentinel still there.
            setTop(app, started.getComponent());
        }
        return any;
    }

    /** Hands the app the "persona" service, as the device does: its activities share this base context. */
    static void handPersonaService(Application app, PersonaManager persona) {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("persona", persona);
    }

    /** Waits out a locked container's background wait: it runs on AsyncTask's serial executor, then posts the launch. */
    static void waitForBackgroundLaunch() throws Exception {
        // The task does nothing; since the serial executor runs tasks one at a time in order,
        // get() returns only after every task queued earlier has run.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
    }

    static void setTop(Application app, ComponentName top) {
        // Replaces the whole task list with one task, so only the given component counts as on
        // top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    static void installUnderUid(PackageManager packages, String packageName, int uid) {
        // A minimal package with no archive behind it: just a name and a uid, which is what
        // separates installers in VerifierReceiverTest.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(packages).installPackage(info);
    }

    private void verify(String apk, String installer) {
        installUnderUid(packages, installer, INSTALLER_UID);
        // Null when the APK can't be read, in which case the package-name extra is sent as null.
        PackageInfo pending = packages.getPackageArchiveInfo(apk, 0);
        // Sent with the verification-agent permission, so only receivers holding it get the
        // request; id 1 is read back below.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 1)
                .putExtra(PackageManager.EXTRA_VERIFICATION_PACKAGE_NAME,
                        pending == null ? null : pending.packageName)
                .putExtra("KNOXVerificationPackagePath", apk)
                .putExtra("KNOXVerificationInstallerUid", INSTALLER_UID),
                Manifest.permission.PACKAGE_VERIFICATION_AGENT);
        // Runs the queued receiver on the main looper before the result is read.
        ShadowLooper.idleMainLooper();
        // Any result other than VERIFICATION_ALLOW, including none recorded (read as 0), prints
        // "not allowed".
        System.out.println("install " + (shadowOf(packages).getVerificationResult(1)
                == PackageManager.VERIFICATION_ALLOW ? "allowed" : "not allowed"));
        System.out.println("IMEs for user " + user + ": "
                + persona.getAppsForPersona(PersonaManager.AppType.IME, user));
    }
}
