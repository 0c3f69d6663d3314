package com.selmelia.updates

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.selmelia.files.FilesModule
import com.selmelia.links.LinksModule
import com.selmelia.lock.LockModule
import com.selmelia.notify.NotifyModule
import com.selmelia.scan.ScanModule
import com.selmelia.voice.VoiceModule

/**
 * The app's own native modules. They are not autolinked, so MainApplication adds this package
 * by hand. No view managers.
 */
class UpdaterPackage : ReactPackage {
    override fun createNativeModules(rc: ReactApplicationContext): List<NativeModule> = listOf(
        LinksModule(rc), FilesModule(rc), LockModule(rc), NotifyModule(rc), ScanModule(rc), VoiceModule(rc),
        UpdaterModule(rc))

    override fun createViewManagers(rc: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
