// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.annotations;

public @interface UsesPermissions {
    String[] permissionNames();
}
