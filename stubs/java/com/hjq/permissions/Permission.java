// Stand-in for the permission library's Permission names (the library is not served).
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
