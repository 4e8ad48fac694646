package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

/**
 * Resolves the type arguments that the object's class gives to the generic type.
 */
public class GenericClasses {

    @SuppressWarnings("unchecked")
    public static Class<?>[] resolveRawArguments(Class type, Object object) {
        return TypeResolver.resolveRawArguments(type, object.getClass());
    }
}
