/*
 * Drives ShortcutSentinelActivity under Robolectric and checks two things: which activity it
 * starts, read from the application's queue of started intents, and whether it finishes. setUp
 * hands over a fresh container manager, installs three packages (an exported activity, an
 * unexported one, and the container agent) and reports the sentinel as the top task, as a device
 * would just after it opens. Timed behaviour is reached by advancing the main looper, and locked
 * launches are followed through the background serial executor and then the main looper.
 */
package com.sec.knox.packageverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.KeyEvent;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSentinelActivityTest {

    /**
     * Installed as exported, so a shortcut to it may be started.
     */
    private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");
    /**
     * Installed unexported, so shortcuts to it must start nothing.
     */
    private static final ComponentName HIDDEN = new ComponentName("com.example.secret", "com.example.secret.Hidden");
    /**
     * The container agent, which the locked-launch test expects to start at once even while the
     * container is locked.
     */
    private static final ComponentName AGENT =
            new ComponentName("com.sec.knox.containeragent2", "com.sec.knox.containeragent2.Unlock");

    private final Application app = RuntimeEnvironment.getApplication();
    private final PersonaManager persona = new PersonaManager();
    private final int user = UserHandle.myUserId();
    private final ComponentName sentinelName = new ComponentName(app, ShortcutSentinelActivity.class);

    @Before
    public void setUp() {
        // The device type is static and survives between tests, so it is cleared before each one;
        // portraitUnlessTablet clears it again before overriding the property.
        ShortcutSentinelActivity.mDeviceType = null;
        Device.handPersonaService(app, persona);
        install(NOTES, true);
        install(HIDDEN, false);
        install(AGENT, true);
        // Without this, any top-of-task check would find no task at all.
        Device.setTop(app, sentinelName);
    }

    /**
     * Each package gets exactly one activity, linked back to its ApplicationInfo, with the given
     * exported flag.
     */
    private void install(ComponentName component, boolean exported) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = component.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg.packageName;
        activity.name = component.getClassName();
        activity.exported = exported;
        activity.applicationInfo = pkg.applicationInfo;
        pkg.activities = new ActivityInfo[] {activity};
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    private static Intent shortcut(ComponentName target) {
        return sentinelIntent(new Intent().setComponent(target));
    }

    private static Intent sentinelIntent(Intent launchIntent) {
        // Only the extra is set; start() adds the sentinel component.
        return new Intent().putExtra("launchIntent", launchIntent);
    }

    private ActivityController<ShortcutSentinelActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume, so any launch done on those
        // steps has already been queued when this returns.
        return Robolectric.buildActivity(ShortcutSentinelActivity.class,
                intent.setComponent(sentinelName)).setup();
    }

    private Intent nextStarted() {
        // Removes and returns the oldest started intent, or null when the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void shortcutWhileUnlockedStartsTargetWithoutUriGrants() {
        // The sentinel must pass on NEW_TASK but drop the two URI-grant flags; the assertion below
        // compares the exact flag value.
        Intent launchIntent = new Intent().setComponent(NOTES).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ShortcutSentinelActivity sentinel = start(sentinelIntent(launchIntent)).get();

        Intent started = nextStarted();
        assertEquals(NOTES, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // With the target on top, the three-second check leaves the sentinel running.
        Device.setTop(app, NOTES);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(sentinel.isFinishing());
    }

    @Test
    public void firstResumeCheckFinishesSentinelStillOnTopAfterThreeSeconds() {
        ShortcutSentinelActivity sentinel = start(shortcut(NOTES)).get();

        // 2900 ms and then 100 ms more pin the check to exactly 3000 ms after the first resume.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(sentinel.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(sentinel.isFinishing());
    }

    @Test
    public void shortcutToUnexportedOrUnknownActivityStartsNothing() {
        start(shortcut(HIDDEN));
        // The package exists, but no activity of that name does, so the lookup fails.
        start(shortcut(new ComponentName("com.example.notes", "com.example.notes.Missing")));

        assertNull(nextStarted());
    }

    @Test
    public void shortcutWhileLockedStartsContainerAgentAtOnceAndOthersInBackground() throws Exception {
        // While locked, only the container agent starts during setup; NOTES waits for the serial
        // executor and then for the main looper, checked step by step below.
        persona.setState(user, PersonaState.LOCKED);
        start(shortcut(AGENT));
        assertEquals(AGENT, nextStarted().getComponent());

        ShortcutSentinelActivity sentinel = start(shortcut(NOTES)).get();
        assertNull(nextStarted());
        Device.waitForBackgroundLaunch();
        assertNull("launched off the main thread", nextStarted());
        ShadowLooper.idleMainLooper();
        assertEquals(NOTES, nextStarted().getComponent());

        // Unlocking while the launch is pending finishes the sentinel.
        persona.setState(user, PersonaState.ACTIVE);
        assertTrue(sentinel.isFinishing());
    }

    @Test
    public void unlockFinishesSentinelOnlyWhileLaunchingAndOnlyUntilDestroyed() {
        ActivityController<ShortcutSentinelActivity> controller = start(shortcut(NOTES));
        persona.setState(user, PersonaState.LOCKED);
        // Unlocking with no launch pending must not finish the sentinel.
        persona.setState(user, PersonaState.ACTIVE);
        assertFalse(controller.get().isFinishing());

        controller.pause().stop().destroy();
        // An empty task list means nothing is on top during the state changes that follow.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        // No assertion follows: the test passes as long as state changes after destroy raise
        // nothing.
        persona.setState(user, PersonaState.LOCKED);
        persona.setState(user, PersonaState.ACTIVE);
    }

    @Test
    public void notificationSendsItsPendingIntent() {
        // FLAG_IMMUTABLE keeps PendingIntent creation valid on API levels that require a
        // mutability flag.
        PendingIntent content = PendingIntent.getActivity(app, 0,
                new Intent().setComponent(NOTES), PendingIntent.FLAG_IMMUTABLE);
        start(sentinelIntent(new Intent("launchContentIntent").putExtra("pendingIntent", content)));

        assertEquals(NOTES, nextStarted().getComponent());
    }

    @Test
    public void notificationWithoutPendingIntentOrExtrasSendsNothing() {
        // A plain "intent" extra does not stand in for "pendingIntent"; neither this request nor
        // the bare action starts anything.
        start(sentinelIntent(new Intent("launchContentIntent").putExtra("intent", new Intent())));
        start(sentinelIntent(new Intent("launchContentIntent")));

        assertNull(nextStarted());
    }

    @Test
    public void intentWithoutLaunchIntentStartsNothingAndFinishes() {
        // Both intents lack "launchIntent": one has no extras, the other an unrelated one; each
        // must finish without starting anything.
        ShortcutSentinelActivity noExtras = start(new Intent()).get();
        ShortcutSentinelActivity otherExtras = start(new Intent().putExtra("other", 1)).get();

        assertNull(nextStarted());
        assertTrue(noExtras.isFinishing());
        assertTrue(otherExtras.isFinishing());
    }

    @Test
    public void newShortcutWhileRunningIsLaunched() {
        ActivityController<ShortcutSentinelActivity> controller = start(new Intent());
        // shortcut() leaves no component, so the sentinel's name is set again for delivery to the
        // running instance.
        controller.newIntent(shortcut(NOTES).setComponent(sentinelName));

        assertEquals(NOTES, nextStarted().getComponent());
    }

    @Test
    public void laterResumeFinishesExceptWithinHalfASecondOfTheFirst() throws Exception {
        ActivityController<ShortcutSentinelActivity> soon = start(shortcut(NOTES));
        // A pause and a resume within half a second of the first resume do not finish the
        // sentinel; the three-second check still does afterwards.
        soon.pause().resume();
        assertFalse(soon.get().isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(soon.get().isFinishing());

        ActivityController<ShortcutSentinelActivity> late = start(shortcut(NOTES));
        late.pause();
        // Real time, not looper time, is advanced here, so the test depends on the sentinel
        // measuring the half second with a clock that Thread.sleep moves.
        Thread.sleep(600);
        late.resume();
        assertTrue(late.get().isFinishing());
    }

    @Test
    public void backKeyFinishes() {
        ShortcutSentinelActivity sentinel = start(shortcut(NOTES)).get();

        // Back must be consumed as not handled (false) and still finish the sentinel.
        assertFalse(sentinel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(sentinel.isFinishing());
    }

    @Test
    public void restoredSentinelDoesNotLaunchAgain() {
        Bundle saved = new Bundle();
        // Saving state after the launch; a sentinel restored from that state must not start NOTES
        // a second time.
        start(shortcut(NOTES)).saveInstanceState(saved);
        assertEquals(NOTES, nextStarted().getComponent());

        Robolectric.buildActivity(ShortcutSentinelActivity.class, shortcut(NOTES).setComponent(sentinelName))
                .setup(saved);
        assertNull(nextStarted());
    }

    @Test
    public void portraitUnlessTablet() {
        // Portrait when no tablet characteristic is set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start(new Intent()).get().getRequestedOrientation());

        ShortcutSentinelActivity.mDeviceType = null;
        // Overriding the build property to "tablet" switches the requested orientation to
        // unspecified.
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                start(new Intent()).get().getRequestedOrientation());
    }
}
