package app.registry;

import expo.modules.kotlin.types.b_2;
import typeinfo.TypeDescriptor;

public interface TypeResolver {
    /**
     * Implementations turn the given TypeDescriptor into the b_2 used for it.
     */
    b_2 resolve(TypeDescriptor type);
}
