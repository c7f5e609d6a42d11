/*
 * Calls a named method on an object by reflection, taking the parameter types from the arguments'
 * runtime classes.
 */
package com.dortalix.androidruntime;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Plays the native engine's part in the tests: calls a runtime method, private ones included, as JNI does.
final class Engine
{
    static <T> T call(Object target, String method, Object... args)
    {
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
        {
            Class<?> type = args[i].getClass();
            // Boxed numbers and booleans become primitive types so that methods declared with int,
            // long, float or boolean match. Any other argument uses its exact class, and a null
            // argument fails at getClass.
            if (type == Integer.class)
                type = int.class;
            else if (type == Long.class)
                type = long.class;
            else if (type == Float.class)
                type = float.class;
            else if (type == Boolean.class)
                type = boolean.class;
            parameters[i] = new ClassParameter<Object>((Class<Object>)type, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(target, method, parameters);
    }
}
