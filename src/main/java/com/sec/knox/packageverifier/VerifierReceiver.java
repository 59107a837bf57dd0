/*
 * Handles ACTION_PACKAGE_NEEDS_VERIFICATION broadcasts. From the extras it reads the package name,
 * the archive path and the installer uid. When the uid belongs to a listed installer, it registers
 * each input method service found in the archive with the persona service as an IME for the
 * current user. Every request that carries extras is then answered with VERIFICATION_ALLOW,
 * whatever the IME check found.
 */
package com.sec.knox.packageverifier;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class VerifierReceiver extends BroadcastReceiver {

    private static final Set<String> rejectedPerms = new HashSet<String>();
    static {
        rejectedPerms.add(android.Manifest.permission.PACKAGE_VERIFICATION_AGENT);
        rejectedPerms.add(android.Manifest.permission.BIND_PACKAGE_VERIFIER);
        rejectedPerms.add(android.Manifest.permission.INSTALL_PACKAGES);
    }
    
    /**
     * Installer package names that qualify an install for the IME list; they are matched by the
     * uid each package has for the installer's user.
     */
    private static final String[] approvedIMEInstallers = new String[] {
        // samsung apps
        "com.sec.android.app.samsungapps",
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KnoxPackageVerifier", "received " + intent);

        if (!Intent.ACTION_PACKAGE_NEEDS_VERIFICATION.equals(intent.getAction())) {
            Log.d("KnoxPackageVerifier", "not verification action");
            return;
        }

        PackageManager packageMgr = context.getPackageManager();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e("KnoxPackageVerifier", "failed to get bundle");
            return;
        }
        
        String packageName = extras.getString(PackageManager.EXTRA_VERIFICATION_PACKAGE_NAME);
        String packagePath = extras.getString("KNOXVerificationPackagePath");
        int installerUid = extras.getInt("KNOXVerificationInstallerUid", Process.INVALID_UID);
        
        if (isFromApprovedIMEInstaller(packageMgr, installerUid)) {
            checkAndAddIMEToList(context, packagePath);
        }
        
        Log.i("KnoxPackageVerifier", "always allow the installation for now");
        // The verification id defaults to 0 when the extra is missing.
        packageMgr.verifyPendingInstall(
                extras.getInt(PackageManager.EXTRA_VERIFICATION_ID, 0),
                PackageManager.VERIFICATION_ALLOW);
    }
    
    /**
     * Derives the user id from the installer uid (for example, 1010123 gives user 10) and compares
     * each listed installer's uid for that user. INVALID_UID, the default when the extra is
     * missing, returns false. A listed package that is not installed for that user is logged and
     * skipped.
     */
    private boolean isFromApprovedIMEInstaller(PackageManager packageMgr, int installerUid) {
        int installerUserId = UserHandle.getUserId(installerUid);
        if (installerUid != Process.INVALID_UID) {
            for (String installer : approvedIMEInstallers) {
                try {
                    if (packageMgr.getPackageUid(installer, installerUserId)
                            == installerUid) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("KnoxPackageVerifier", "name not found", e);
                }
            }
        }
        return false;
    }
    
    /**
     * Parses the archive for services and permissions; an unreadable archive, or one without
     * services, adds nothing. Only services protected by BIND_INPUT_METHOD count. Each one is
     * added under its short flattened name, so package a.b with class a.b.Ime gives "a.b/.Ime".
     */
    private void checkAndAddIMEToList(Context context, String packagePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(packagePath,
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);

        if (packageInfo == null) {
            Log.e("KnoxPackageVerifier", "failed to get apk info for " + packagePath);
            return;
        }
        
        ServiceInfo[] services = packageInfo.services;
        if (services == null) {
            return;
        }

        PersonaManager personaMgr = (PersonaManager)
                context.getSystemService("persona");
        // The owner is the user this receiver runs as, not the installer's user.
        int owner = UserHandle.myUserId();
        for (ServiceInfo info : services) {
            Log.d("KnoxPackageVerifier", " service " + info);
            if (!android.Manifest.permission.BIND_INPUT_METHOD
                    .equals(info.permission)) {
                continue;
            }

            String imiId = new ComponentName(info.packageName,
                    info.name).flattenToShortString();
            Log.i("KnoxPackageVerifier", "add imi Id " + imiId + " to list for " + owner);
            personaMgr.addAppForPersona(PersonaManager.AppType.IME, imiId, owner);
        }
    }
}
