/*
 * Declares the receiver for ad lifecycle events that MAdsAdsManagementWrapper relays from its
 * per-format SDK listeners, with each SDK ad-info object flattened into plain strings plus an
 * integer format id.
 */
package com.velsavio.madsunityplugin

/**
 * The wrapper holds one instance at a time, set through setAdEventListener. Every call carries the
 * format id that the relaying listener was built with.
 */
interface MAdsAdsAdEventCallback {
    fun onAdLoaded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String)
    /**
     * A load failure carries no unit id, network or placement. Only the request id and the error
     * text are passed.
     */
    fun onAdFailedToLoad(adFormat: Int, requestId: String, error: String)
    fun onAdShown(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
    fun onAdShowFailed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, error: String)
    /**
     * Currency and revenue are passed exactly as read from the SDK impression data, with no
     * conversion.
     */
    fun onAdImpressionRegistered(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, currency: String, revenue: Double)
    fun onAdClicked(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
    fun onAdDismissed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
    fun onAdRewarded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
    fun onAdExpanded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
    fun onAdCollapsed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String)
}
