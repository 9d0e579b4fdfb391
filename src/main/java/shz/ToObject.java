/*
 * Copies every non-static field value from one object into another, including fields declared in
 * superclasses of the source's class; the target must be an instance of each declaring class, or
 * Field.set throws IllegalArgumentException.
 */
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ToObject {
    public static void copyProperty(Object from, Object to) throws IllegalAccessException {
        for (Class<?> cls = from.getClass(); cls != null; cls = cls.getSuperclass())
            for (Field field : cls.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                }
    }
}
