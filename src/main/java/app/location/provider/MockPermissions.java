/*
 * Checks whether this app may post mock locations. If it may not, it throws
 * MockPermissionException without a throws clause, so callers in both providers need no
 * declaration. From Android M the app-ops mock-location mode for this app's uid and package
 * decides. On earlier versions the global allow-mock-location secure setting decides.
 */
package app.location.provider;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

class MockPermissions {

    static void check(Context context) {
        if (!isMockAllowed(context)) {
            throw MockPermissions.<RuntimeException>sneakyThrow(new MockPermissionException());
        }
    }

    private static boolean isMockAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkAppOps(context);
        } else {
            return checkSettingsMock(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkAppOps(Context context) {
        boolean allowed = false;
        try {
            AppOpsManager opsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as allowed, and a SecurityException from the check also
            // counts as not allowed.
            int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName());
            allowed = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (SecurityException ignored) {
        }
        return allowed;
    }

    private static boolean checkSettingsMock(Context context) {
        String allowMockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any stored value other than "0" counts as allowed.
        return !allowMockLocation.equals("0");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
