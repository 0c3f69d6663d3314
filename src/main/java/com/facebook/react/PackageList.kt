package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's Gradle plugin generates at build time: the autolinked packages. No
 * community module is linked, so it holds the core package alone.
 */
class PackageList(private val host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf(MainReactPackage())
}
