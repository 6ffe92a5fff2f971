// Stand-in for App Inventor's runtime (the host), with only what this extension calls; compiled against, never packaged.
package com.google.appinventor.components.runtime;

/** Hands each event to the handler that the app's side registered. */
public final class EventDispatcher {
    public interface Handler {
        boolean dispatchEvent(Component component, String eventName, Object... args);
    }

    private static volatile Handler handler;

    private EventDispatcher() {
    }

    public static void registerEventHandler(Handler eventHandler) {
        handler = eventHandler;
    }

    /** Returns whether a registered handler took the event. */
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        Handler current = handler;
        return current != null && current.dispatchEvent(component, eventName, args);
    }
}
