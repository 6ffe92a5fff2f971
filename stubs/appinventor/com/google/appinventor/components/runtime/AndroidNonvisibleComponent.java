// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
