/*
 * Declares one callback that receives a permission request's code.
 */
package com.renvodex.v4_minify.a;

public interface PermissionCallback {
    void onResult(int requestCode);
}
