package com.caltebex.kinesiology

import com.caltebex.kinesiology.app.KinesiologyApp
import com.caltebex.kinesiology.stubs.FakeAndroidKeyStore

/** The app as Robolectric runs it: the device's key store stand-in goes in before the app starts. */
class TestKinesiologyApp : KinesiologyApp() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
