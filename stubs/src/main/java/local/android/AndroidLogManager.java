// Stands in for Android's java.util.logging.LogManager (libcore): it creates the handlers named by the
// "handlers" property through the context class loader (the app's), where the JDK's LogManager uses the
// system class loader only. Chosen with -Djava.util.logging.manager=local.android.AndroidLogManager.
package local.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AndroidLogManager extends LogManager {

    /* The JDK's own handler creation finds no names; readConfiguration creates them instead. */
    @Override
    public String getProperty(String name) {
        // Every property name ending in handlers reads as null, so per-logger "<name>.handlers"
        // entries, which the JDK's LogManager attaches to those loggers, are ignored here.
        return name.endsWith("handlers") ? null : super.getProperty(name);
    }

    @Override
    public void readConfiguration(InputStream ins) throws IOException, SecurityException {
        super.readConfiguration(ins);
        String names = super.getProperty("handlers");
        if (names == null) {
            return;
        }
        for (String name : names.trim().split("[,\\s]+")) {
            try {
                Class<?> clz = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                Logger.getLogger("").addHandler((Handler) clz.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                System.err.println("Can't create log handler " + name + ": " + e);
            }
        }
    }
}
