/*
 * Looks up a bean by name in the web application context that ContextLoader holds for the running
 * application.
 */
package cz.tortalin.zw.icant.util;

import org.springframework.web.context.ContextLoader;

/**
 * Named objects of the running application.
 */
public final class ScopeUtils {

    private ScopeUtils() {
    }

    public static Object getScopedObject(String name) {
        return ContextLoader.getCurrentWebApplicationContext().getBean(name);
    }
}
