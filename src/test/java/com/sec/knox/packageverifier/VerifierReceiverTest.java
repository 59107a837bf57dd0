/*
 * Checks VerifierReceiver through the same path the system uses: a package-needs-verification
 * broadcast sent with the verification-agent permission, then a main-looper idle, then a read of
 * the result stored by verification id in the shadow package manager. setUp hands over a fresh
 * container manager and installs two installer packages under distinct uids, so requests can name
 * either one. The tests expect every well-formed request to be allowed, and the APK's input-method
 * services to be added for the user only when the approved store installs it and the APK can be
 * read.
 */
package com.sec.knox.packageverifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersonaManager;
import android.os.UserHandle;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VerifierReceiverTest {

    /**
     * The uid of the approved store package, installed in setUp; OTHER_STORE_UID belongs to a
     * second, unapproved store.
     */
    private static final int STORE_UID = 10100;
    private static final int OTHER_STORE_UID = 10200;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PersonaManager persona = new PersonaManager();
    /**
     * Test resource APK that contains an input-method service.
     */
    private final String imeApk = getClass().getResource("/ime.apk").getPath();

    @Before
    public void setUp() {
        Device.handPersonaService(app, persona);
        Device.installUnderUid(app.getPackageManager(), "com.sec.android.app.samsungapps", STORE_UID);
        Device.installUnderUid(app.getPackageManager(), "com.other.store", OTHER_STORE_UID);
    }

    private int verify(Intent request) {
        app.sendBroadcast(request, Manifest.permission.PACKAGE_VERIFICATION_AGENT);
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getPackageManager())
                .getVerificationResult(request.getIntExtra(PackageManager.EXTRA_VERIFICATION_ID, 0));
    }

    private static Intent request(int id, String apk, int installerUid) {
        return new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, id)
                .putExtra("KNOXVerificationPackagePath", apk)
                .putExtra("KNOXVerificationInstallerUid", installerUid);
    }

    private List<String> imes() {
        return persona.getAppsForPersona(PersonaManager.AppType.IME, UserHandle.myUserId());
    }

    @Test
    public void everyVerificationRequestIsAllowed() {
        assertEquals(PackageManager.VERIFICATION_ALLOW, verify(new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 7)));
    }

    @Test
    public void otherActionsAndRequestsWithoutExtrasAreIgnored() {
        // Called directly with another action; no result may be stored for id 8.
        new VerifierReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 8));
        assertEquals(0, shadowOf(app.getPackageManager()).getVerificationResult(8));
        // A bare request has no id extra, so the result is read at id 0 and must still be absent.
        assertEquals(0, verify(new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)));
    }

    @Test
    public void approvedStoreInstallAddsOnlyItsInputMethodServices() {
        assertEquals(PackageManager.VERIFICATION_ALLOW, verify(request(1, imeApk, STORE_UID)));
        // Only the service, in short flattened form, is added to the user's IME list.
        assertEquals(Collections.singletonList("com.example.keyboard/.KeyboardService"), imes());
    }

    @Test
    public void otherInstallerOrUnreadableApkAddsNoImeButIsAllowed() {
        assertEquals(PackageManager.VERIFICATION_ALLOW, verify(request(2, imeApk, OTHER_STORE_UID)));
        // The ".missing" suffix names a file that can't be read; the request is still allowed, but
        // no IME is added.
        assertEquals(PackageManager.VERIFICATION_ALLOW, verify(request(3, imeApk + ".missing", STORE_UID)));
        assertEquals(Collections.emptyList(), imes());
    }
}
