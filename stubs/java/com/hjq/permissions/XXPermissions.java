// Stand-in for the permission library's XXPermissions (not served): reports the current grant and
// requests the missing permissions from the user, then calls back with the granted ones.
package com.hjq.permissions;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XXPermissions {
    private final ComponentActivity mActivity;
    private String[] mPermissions = new String[0];

    private XXPermissions(ComponentActivity activity) {
        mActivity = activity;
    }

    /**
     * This stub takes only a ComponentActivity, while the library's with also accepts a plain
     * Context.
     */
    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>(Arrays.asList(mPermissions));
        missing.removeAll(granted());
        if (missing.isEmpty()) {
            callback.onGranted(granted(), true);
            return;
        }
        List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
        launcher.add(mActivity.getActivityResultRegistry().register("XXPermissions",
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.get(0).unregister();
                    List<String> granted = granted();
                    callback.onGranted(granted, granted.size() == mPermissions.length);
                }));
        launcher.get(0).launch(missing.toArray(new String[0]));
    }

    private List<String> granted() {
        List<String> granted = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        return granted;
    }
}
