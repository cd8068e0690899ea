// Stand-in for Expo's module runtime (expo-modules-core), which needs React Native's native runtime:
// the promise that an async function settles for JavaScript. The host hands one in with each call.
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
