package com.velsavio.madsunityplugin

/**
 * Tells Unity how MAdsSDKWrapper.startMediation ended.
 */
interface MAdsSDKInitialisationCallback {
    fun onInitialisationCompleted()
    fun onInitialisationFailed(error: String)
}
