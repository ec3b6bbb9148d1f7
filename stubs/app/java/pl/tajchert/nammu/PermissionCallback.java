package pl.tajchert.nammu;

/**
 * Stand-in for the permission library's callback (the library is not served): told once how a
 * request ended.
 */
public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
