// This example plays the Unity host's part: it calls MAdsSDKWrapper and MAdsAdsManagementWrapper as Unity's C#
// code does, against the MAds SDK stand-in in stubs/, and prints every callback it receives.
package com.velsavio.madsunityplugin.example

import com.velsavio.madsunityplugin.MAdsAdsAdEventCallback
import com.velsavio.madsunityplugin.MAdsAdsManagementWrapper as Ads
import com.velsavio.madsunityplugin.MAdsSDKInitialisationCallback
import com.velsavio.madsunityplugin.MAdsSDKWrapper as Sdk

/**
 * Acts as both the initialisation callback passed to startMediation and the ad event listener set
 * with setAdEventListener; every callback just prints one line starting "<-", and each ad event
 * puts its format number in brackets.
 */
object UnityHost : MAdsSDKInitialisationCallback, MAdsAdsAdEventCallback {
    override fun onInitialisationCompleted() = println("  <- onInitialisationCompleted")
    override fun onInitialisationFailed(error: String) = println("  <- onInitialisationFailed($error)")

    /**
     * onAdLoaded prints all five arguments; the later events print only a subset, for example
     * onAdShown leaves out network and placementId.
     */
    override fun onAdLoaded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String) =
        println("  <- [$adFormat] onAdLoaded($adUnitId, $requestId, $network, $placementId)")
    override fun onAdFailedToLoad(adFormat: Int, requestId: String, error: String) =
        println("  <- [$adFormat] onAdFailedToLoad($requestId, $error)")
    override fun onAdShown(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdShown($adUnitId, $requestId, $entryPointId)")
    override fun onAdShowFailed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, error: String) =
        println("  <- [$adFormat] onAdShowFailed($entryPointId, $error)")
    /**
     * Prints the revenue followed by its currency, for example "0.5 USD".
     */
    override fun onAdImpressionRegistered(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, currency: String, revenue: Double) =
        println("  <- [$adFormat] onAdImpressionRegistered($adUnitId, $entryPointId, $revenue $currency)")
    override fun onAdClicked(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdClicked($adUnitId, $entryPointId)")
    override fun onAdDismissed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdDismissed($adUnitId, $entryPointId)")
    override fun onAdRewarded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdRewarded($adUnitId, $entryPointId)")
    override fun onAdExpanded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdExpanded($adUnitId, $entryPointId)")
    override fun onAdCollapsed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
        println("  <- [$adFormat] onAdCollapsed($adUnitId, $entryPointId)")
}

/** Prints the call, then the callbacks it causes, then what it returned. */
fun <T> call(name: String, action: () -> T): T {
    // The name is printed before action runs, so any callback delivered during the call appears
    // between it and the result.
    println("-> $name")
    // An "=" line follows only when the action returns something other than Unit, so a Boolean
    // from isInitialized prints "= true" or "= false", and a null result prints "= null".
    return action().also { if (it != Unit) println("   = $it") }
}

/**
 * Every argument except mediation and appKey is the same across calls, so differences in output
 * come from those two alone.
 */
fun start(mediation: Int, appKey: String?) = call("startMediation(mediation $mediation, appKey $appKey)") {
    Sdk.startMediation(
        UnityHost, mediation, 1, appKey, 2,
        arrayOf("banner-a", "banner-b"), arrayOf("inter-a", "inter-b"), arrayOf("rv-a", "rv-b"),
        "inter-postbid", "rv-postbid", true, "whales", mapOf("level" to "12")
    )
}

fun main() {
    // Format 1 is the banner, according to the legend printed in step 4.
    val banner = 1
    println("1. Start mediation")
    start(9, "app-key")
    // A second start with mediation 1 and no app key, to show how the wrapper answers a null key.
    start(1, null)
    call("isInitialized") { Sdk.isInitialized() }
    println("2. Privacy consent")
    // The consent flags are set before the third start, so that start runs with them in place.
    call("setGDPRDataProtection(true)") { Sdk.setGDPRDataProtection(true) }
    call("setDoNotSellDataProtection(false)") { Sdk.setDoNotSellDataProtection(false) }
    start(0, "app-key")
    // Checked again after the third start, to compare with the check after the first two.
    call("isInitialized") { Sdk.isInitialized() }
    println("3. Settings")
    call("setUserId") { Sdk.setUserId("player-42") }
    call("setLoggingDebug") { Sdk.setLoggingDebug(true) }
    // Sends level 13, while start passed level 12 for the same segment.
    call("setSegment") { Sdk.setSegment("whales", mapOf("level" to "13")) }
    call("setTestMode") { Sdk.setTestMode(arrayOf("device-1")) }
    call("showMediationDebugger") { Sdk.showMediationDebugger() }
    println("4. Ads per format (1 banner, 2 interstitial, 4 rewarded video; 3 is unknown)")
    // The listener is set before any load, so the load callbacks reach UnityHost.
    Ads.setAdEventListener(UnityHost)
    // Runs load and the three status queries for formats 1, 2 and 4, and last for format 3, which
    // the legend calls unknown.
    for (format in listOf(banner, 2, 4, 3)) {
        call("loadAd($format)") { Ads.loadAd(format) }
        call("isLoading($format)") { Ads.isLoading(format) }
        call("isReady($format)") { Ads.isReady(format) }
        call("getBestAdValue($format)") { Ads.getBestAdValue(format) }
    }
    // Only formats 2 and 4 are shown: first with a coins entry, then a second time with null
    // instead of the map, with isShowing checked between.
    for (format in listOf(2, 4)) {
        call("showAd($format, level-end, coins=50)") { Ads.showAd(format, "level-end", hashMapOf("coins" to "50")) }
        call("isShowing($format)") { Ads.isShowing(format) }
        call("showAd($format) again") { Ads.showAd(format, "level-end", null) }
    }
    call("showAd(3, level-end, coins=50)") { Ads.showAd(3, "level-end", hashMapOf("coins" to "50")) }
    // Loads format 4 again, releases it, then asks isReady to show the effect of release.
    call("loadAd(4)") { Ads.loadAd(4) }
    call("release(4)") { Ads.release(4) }
    call("isReady(4)") { Ads.isReady(4) }
    println("5. Banners")
    // Placement "lobby", position 5 (bottom centre in the printed label), and a size of 320 by 50
    // passed as floats.
    call("showBanner(1, lobby, bottom centre, 320x50)") { Ads.showBanner(banner, "lobby", 5, 320f, 50f) }
    call("isShowing(1)") { Ads.isShowing(banner) }
    // isHidden is asked both before and after hideBanner.
    call("isHidden(1)") { Ads.isHidden(banner) }
    call("hideBanner(1)") { Ads.hideBanner(banner) }
    call("isHidden(1)") { Ads.isHidden(banner) }
    call("removeBanner(1)") { Ads.removeBanner(banner) }
    // Asked after removeBanner, to show what remains of the banner.
    call("isReady(1)") { Ads.isReady(banner) }
}
