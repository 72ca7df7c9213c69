// Stands in for the KotlinPermissions library's callback (com.kotlinpermissions, not served by any
// registry): told the permissions an ask ended with.
package com.kotlinpermissions;

import java.util.List;

public interface ResponsePermissionCallback {
    void onResult(List<String> permissionResult);
}
