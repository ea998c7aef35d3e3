/*
 * Checks whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException or any RuntimeException gives false.
 */
package app.platform;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 厂商服务可用性。
 */
public abstract class VendorService {

    /** 提供该服务的应用是否已安装。 */
    public static boolean isAvailable(Context context, String servicePackage) {
        try {
            context.getPackageManager().getPackageInfo(servicePackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
