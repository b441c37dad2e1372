package com.velnevo.video_analysis_tool.testing

import com.velnevo.video_analysis_tool.backend.BackendStandIn
import org.junit.rules.ExternalResource

/** Runs the backend stand-in, empty, for each test on the port of the app's backend setting (res/values/settings.xml). */
class BackendRule : ExternalResource() {
    override fun before() {
        BackendStandIn.start(54321)
    }

    override fun after() = BackendStandIn.stop()
}
