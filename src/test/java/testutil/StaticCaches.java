package testutil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's stores keep their prefs and loaded data in static fields, which outlive one
 * Robolectric test's application: each test starts them afresh.
 */
public final class StaticCaches {
    private StaticCaches() {
    }

    public static void clear(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && !f.getType().equals(String.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }
}
