package app.registry;

import expo.modules.kotlin.types.TypeConverter;
import typeinfo.TypeDescriptor;

public interface TypeResolver {
    /**
     * Implementations turn the given TypeDescriptor into the TypeConverter used for it.
     */
    TypeConverter resolve(TypeDescriptor type);
}
