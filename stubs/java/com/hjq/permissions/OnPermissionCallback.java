// Stand-in for the permission library's callback: the granted permissions and whether all are.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * This stub has no onDenied, unlike the library's callback, so a refusal shows only as
     * allGranted false.
     */
    void onGranted(List<String> permissions, boolean allGranted);
}
