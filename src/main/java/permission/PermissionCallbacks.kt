/*
 * Single-method interfaces, usable as lambdas, that receive the granted, denied and permanently
 * denied permission lists.
 */
package permission

fun interface PermissionGrantedCallback {
    fun onGranted(granted: List<String>)
}

fun interface PermissionDeniedCallback {
    fun onDenied(denied: List<String>)
}

fun interface PermissionPermanentlyDeniedCallback {
    fun onPermanentlyDenied(permanentlyDenied: List<String>)
}
