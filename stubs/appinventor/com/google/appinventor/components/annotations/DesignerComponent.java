// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
    int version();
    String versionName() default "";
    String description() default "";
    String helpUrl() default "";
    ComponentCategory category();
    boolean nonVisible() default false;
    String iconName() default "";
}
