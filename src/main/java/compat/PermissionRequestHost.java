package compat;

/** An activity that wants to see its own permission requests before they are sent. */
public interface PermissionRequestHost {
}
