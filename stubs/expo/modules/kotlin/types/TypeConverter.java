// Stand-in for a type of Expo's module runtime (expo-modules-core), named by app.registry.TypeResolver;
// nothing calls a member of it.
package expo.modules.kotlin.types;

public class TypeConverter {
}
