// Stand-in for HBRecorder's HBRecorderListener (JitPack only, not served): what a recording reports.
package com.hbisoft.hbrecorder

interface HBRecorderListener {
    fun HBRecorderOnStart()
    fun HBRecorderOnComplete()
    fun HBRecorderOnError(errorCode: Int, reason: String?)
    fun HBRecorderOnPause()
    fun HBRecorderOnResume()
}
