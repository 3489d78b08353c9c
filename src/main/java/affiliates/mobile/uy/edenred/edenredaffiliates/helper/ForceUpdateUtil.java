/*
 * Decides whether the installed app must be updated. It splits the app's versionName and a
 * published version into major, minor and patch integers and compares them in that order. For
 * installed "1.9.3" and latest "1.10.0", minor 10 beats 9, so an update is required, which a plain
 * string comparison would miss.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

public class ForceUpdateUtil {

    private static final String TAG = "force_update_util";


    private static String getInstalledVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays empty if the package lookup fails; that splits to 0.0.0, so any published version
        // above it forces an update.
        String currentVersion = "";
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Each non-empty part must be a decimal integer or parseInt throws. Empty parts become 0, so
     * "2..1" gives [2, 0, 1], and a short version such as "2.1" is filled out to [2, 1, 0].
     */
    private static int[] splitVersionName(String version) {
        int[] versions = new int[3];
        Arrays.fill(versions, -1);

        String[] split = version.split("\\.");
        for (int i = 0; i < split.length; i++) {
            if (split[i] != null && !split[i].equals("")) {
                versions[i] = Integer.parseInt(split[i]);
            } else {
                versions[i] = 0;
            }
        }
        // Missing version parts count as 0
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] == -1) {
                versions[i] = 0;
            }
        }

        return versions;
    }

    public static boolean hasToUpdate(String latestVersion, Context context) {
        String installedVersion = getInstalledVersion(context);
        int[] installedVersions = splitVersionName(installedVersion);
        int[] latestVersions = splitVersionName(latestVersion);

        Log.i(TAG, "Installed version: " + installedVersion + ", latest published version: " + latestVersion);

        boolean hasToUpdate = false;
        // Equal versions, or an installed version ahead of the latest one, leave the result false.
        if (latestVersions[0] > installedVersions[0] ||
                (latestVersions[0] == installedVersions[0] && latestVersions[1] > installedVersions[1]) ||
                (latestVersions[0] == installedVersions[0] && latestVersions[1] == installedVersions[1] && latestVersions[2] > installedVersions[2])) {
            Log.i(TAG,"Has to update app to continue");
            hasToUpdate = true;
        }

        return hasToUpdate;
    }
}
