/*
 * Holds the last registered token and its time, for throttling.
 */
package com.velnevo.video_analysis_tool.services

interface DeviceTokenRegistrationStore {
    var lastToken: String?
    var lastRegisteredAtMillis: Long?
    fun clear()
}
