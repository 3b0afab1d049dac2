/*
 * Reports whether a package is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as not installed.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceInfoUtil {
    public static boolean hasPkgInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
