// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** The screen: an Activity that is its own container, so runOnUiThread is Android's own. */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }
}
