/*
 * A Robolectric shadow of the platform package manager that adds one signing certificate, built
 * from a fixed string, when a caller asks for signatures and the stock shadow gives none.
 */
package com.dravalia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Host side: a device gives the app's signing certificates with GET_SIGNATURES, which Robolectric's
 * package manager leaves null. Listed in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Only requests with GET_SIGNATURES get the certificate, and signatures the parent already
        // set are kept; all other requests return the parent's answer unchanged.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {new Signature("local debug certificate".getBytes(StandardCharsets.UTF_8))};
        }
        return info;
    }
}
