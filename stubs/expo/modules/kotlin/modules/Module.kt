// Stand-in for Expo's module runtime (expo-modules-core): a native module, which the host loads and
// reads through its definition.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}
