package cn.telralix.LLMAI2Ext;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays App Inventor's part for one block of one component and prints its events.
 * mvn -q test -Dtest=ExampleApp -Dcomponent=Qwen -DbaseUrl=... -Dset='APIKey=sk-1;StreamMode=true'
 * -Dcall=Chat -Dargs='你好' (two arguments as first|second). Not a test: the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        run(create(System.getProperty("component", "Qwen")), System.getProperty("baseUrl"),
                System.getProperty("set", ""), System.getProperty("call", "Chat"), System.getProperty("args", ""));
    }

    /** Builds the screen and the component on it, as the runtime does for a component in the designer. */
    static LLMBase create(String component) throws Exception {
        Form form = Robolectric.buildActivity(Form.class).setup().get();
        return (LLMBase) Class.forName(LLMBase.class.getPackage().getName() + "." + component)
                .getConstructor(ComponentContainer.class).newInstance(form);
    }

    /**
     * Applies the designer properties (Name=value;...), calls the block with its arguments (first|second)
     * and returns the events it fired, a line each, once its worker has ended and they were delivered.
     */
    static List<String> run(LLMBase component, String baseUrl, String set, String call, String args) throws Exception {
        if (baseUrl != null && !setProperty(component, "BaseURL", baseUrl)) component.baseURL = baseUrl;
        for (String property : set.split(";")) {
            int eq = property.indexOf('=');
            if (eq > 0 && !setProperty(component, property.substring(0, eq).trim(), property.substring(eq + 1))) {
                throw new IllegalArgumentException("no property " + property);
            }
        }
        List<String> events = new ArrayList<>();
        EventDispatcher.registerEventHandler((source, eventName, values) -> {
            StringBuilder line = new StringBuilder(eventName + ":");
            for (Object value : values) line.append(' ').append(value);
            System.out.println(line);
            return events.add(line.toString());
        });
        String[] arguments = args.split("\\|", -1);
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        component.getClass().getMethod(call, types).invoke(component, (Object[]) arguments);
        long deadline = System.currentTimeMillis() + 30000;
        boolean working;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                working |= !before.contains(thread) && !thread.isDaemon() && thread.isAlive();
            }
            Thread.sleep(working ? 10 : 0);
        } while (working && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private static boolean setProperty(LLMBase component, String name, String value) throws Exception {
        for (Method setter : component.getClass().getMethods()) {
            if (setter.getName().equals(name) && setter.getParameterCount() == 1) {
                setter.invoke(component, setter.getParameterTypes()[0] == boolean.class ? Boolean.parseBoolean(value) : value);
                return true;
            }
        }
        return false;
    }
}
