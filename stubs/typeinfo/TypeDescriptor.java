// Stand-in for the type descriptor named by app.registry.TypeResolver; nothing calls a member of it.
package typeinfo;

public class TypeDescriptor {
}
