package com.velnevo.video_analysis_tool.testing

import android.content.Context
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager
import java.net.Socket

/** Runs the backend stand-in, empty, for each test on the port of the app's backend setting (res/values/settings.xml). */
class BackendRule : ExternalResource() {
    override fun before() {
        BackendStandIn.start(54321)
        // No system credential service on this host: Credential Manager uses the manifest's provider (the Google sign-in stand-in).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The server binds in the background: the test starts once it takes connections.
        repeat(250) {
            if (runCatching { Socket("127.0.0.1", 54321).close() }.isSuccess) return
            Thread.sleep(20)
        }
    }

    override fun after() = BackendStandIn.stop()
}
