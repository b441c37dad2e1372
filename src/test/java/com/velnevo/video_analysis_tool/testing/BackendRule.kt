package com.velnevo.video_analysis_tool.testing

import android.content.Context
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager

/** Runs the backend stand-in, empty, for each test on the port of the app's backend setting (res/values/settings.xml). */
class BackendRule : ExternalResource() {
    override fun before() {
        BackendStandIn.start(54321)
        // No system credential service on this host: Credential Manager uses the manifest's provider (the Google sign-in stand-in).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    override fun after() = BackendStandIn.stop()
}
