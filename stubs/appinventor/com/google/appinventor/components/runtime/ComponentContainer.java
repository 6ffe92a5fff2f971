// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.runtime;

public interface ComponentContainer {
    Form $form();
}
