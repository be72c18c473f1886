/*
 * Runs the Unity-facing ad wrapper over MAdsSDK, with ad formats chosen by numeric id. setUp
 * starts mediation with one ad unit per list and registers a listener that writes each callback as
 * a line of text into events, so each test compares the whole event sequence at once. JUnit
 * creates a new test instance for each test, so events starts empty every time. Calling
 * startMediation again replaces the configured units, as the final interstitial check shows.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.utils.BannerPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MAdsAdsManagementWrapperTest {
    private val events = mutableListOf<String>()

    private val callback = object : MAdsAdsAdEventCallback {
        // Joins the format and the fields with spaces, so a line reads like "2 shown i ep true".
        private fun add(format: Int, vararg v: Any) { events += "$format " + v.joinToString(" ") }
        override fun onAdLoaded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String) =
            add(adFormat, "loaded", adUnitId, network)
        override fun onAdFailedToLoad(adFormat: Int, requestId: String, error: String) = add(adFormat, "loadFailed", error)
        override fun onAdShown(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "shown", adUnitId, entryPointId, MAdsAdsManagementWrapper.isShowing(adFormat))
        override fun onAdShowFailed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, error: String) =
            add(adFormat, "showFailed", entryPointId, error)
        override fun onAdImpressionRegistered(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String, currency: String, revenue: Double) =
            add(adFormat, "impression", adUnitId, entryPointId, currency, revenue)
        override fun onAdClicked(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "clicked")
        override fun onAdDismissed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "dismissed", adUnitId, entryPointId)
        override fun onAdRewarded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "rewarded", adUnitId, entryPointId)
        override fun onAdExpanded(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "expanded")
        override fun onAdCollapsed(adFormat: Int, adUnitId: String, requestId: String, network: String, placementId: String, entryPointId: String) =
            add(adFormat, "collapsed")
    }

    /**
     * Only the three unit arrays matter to these tests: "b" serves format 1, the given
     * interstitials serve format 2 and "r" serves format 4, as the expected events show.
     */
    private fun start(interstitials: Array<String>) = MAdsSDKWrapper.startMediation(
        object : MAdsSDKInitialisationCallback {
            override fun onInitialisationCompleted() {}
            override fun onInitialisationFailed(error: String) {}
        },
        1, 2, "key", 0, arrayOf("b"), interstitials, arrayOf("r"), null, null, false, null, null
    )

    @Before
    fun setUp() {
        start(arrayOf("i"))
        // The listener is set after start, so no events from initialisation are recorded.
        MAdsAdsManagementWrapper.setAdEventListener(callback)
    }

    @Test
    fun adsLoadShowAndReleasePerFormat() {
        for ((format, unit) in listOf(2 to "i", 4 to "r")) {
            events.clear()
            // The load finishes before loadAd returns, so right after it the ad is no longer
            // loading and is already ready.
            assertTrue(MAdsAdsManagementWrapper.loadAd(format))
            assertFalse(MAdsAdsManagementWrapper.isLoading(format))
            assertTrue(MAdsAdsManagementWrapper.isReady(format))
            // Captured so the impression line can be matched against the same value.
            val value = MAdsAdsManagementWrapper.getBestAdValue(format)
            assertTrue(MAdsAdsManagementWrapper.showAd(format, "ep", hashMapOf("coins" to "5")))
            // Only the rewarded format adds a rewarded event, between the impression and the
            // dismissal.
            val rewarded = if (format == 4) listOf("$format rewarded $unit ep") else emptyList()
            assertEquals(listOf("$format loaded $unit AppLovin", "$format shown $unit ep true",
                "$format impression $unit ep USD $value") + rewarded + "$format dismissed $unit ep", events)
            assertFalse(MAdsAdsManagementWrapper.isShowing(format))
            // Loads again so the next checks show that release clears a loaded ad: it is no longer
            // ready and its best value is 0.
            MAdsAdsManagementWrapper.loadAd(format)
            MAdsAdsManagementWrapper.release(format)
            assertFalse(MAdsAdsManagementWrapper.isReady(format))
            assertEquals(0.0, MAdsAdsManagementWrapper.getBestAdValue(format), 0.0)
        }
        events.clear()
        MAdsAdsManagementWrapper.showAd(2, "ep", null)
        // With the ad released, the show fails through the listener with the entry point and the
        // reason.
        assertEquals(listOf("2 showFailed ep no ad loaded"), events)
        // Restarting with no interstitial units replaces the earlier setup, so loading format 2
        // reports that no unit exists.
        start(emptyArray())
        MAdsAdsManagementWrapper.loadAd(2)
        assertEquals("2 loadFailed no ad unit for Interstitial", events.last())
    }

    @Test
    fun bannerShowsHidesAndGoes() {
        MAdsAdsManagementWrapper.loadAd(1)
        val value = MAdsAdsManagementWrapper.getBestAdValue(1)
        // Position 6 places the banner at BOTTOM_END.
        assertTrue(MAdsAdsManagementWrapper.showBanner(1, "lobby", 6, 320f, 50f))
        assertEquals(BannerPosition.BOTTOM_END, MAdsSDK.bannerHandler?.position)
        // Showing the banner again sets the size to 728 by 90 while the position still reads
        // BOTTOM_END, and emits shown and impression a second time.
        MAdsAdsManagementWrapper.showBanner(1, "lobby", 9, 728f, 90f)
        assertEquals(BannerPosition.BOTTOM_END, MAdsSDK.bannerHandler?.position)
        assertEquals(728f to 90f, MAdsSDK.bannerHandler?.size)
        assertFalse(MAdsAdsManagementWrapper.isHidden(1))
        assertTrue(MAdsAdsManagementWrapper.hideBanner(1))
        // Hiding emits no event, as the expected list below shows.
        assertTrue(MAdsAdsManagementWrapper.isHidden(1))
        // an interstitial's handler is no banner handler
        assertFalse(MAdsAdsManagementWrapper.hideBanner(2))
        // Removing emits dismissed and leaves the format not ready.
        assertTrue(MAdsAdsManagementWrapper.removeBanner(1))
        assertFalse(MAdsAdsManagementWrapper.isReady(1))
        assertEquals(listOf("1 loaded b AppLovin", "1 shown b lobby true", "1 impression b lobby USD $value",
            "1 shown b lobby true", "1 impression b lobby USD $value", "1 dismissed b lobby"), events)
    }

    @Test
    fun unknownFormatIdsAnswerFalseOrZeroAndDoNothing() {
        // Ids 0, 3 and 8 are none of the formats 1, 2 and 4 used above; every call must answer
        // false or 0 and reach no listener.
        for (format in listOf(0, 3, 8)) {
            assertFalse(MAdsAdsManagementWrapper.loadAd(format))
            assertFalse(MAdsAdsManagementWrapper.isLoading(format))
            assertFalse(MAdsAdsManagementWrapper.isReady(format))
            assertFalse(MAdsAdsManagementWrapper.showAd(format, "ep", null))
            assertFalse(MAdsAdsManagementWrapper.isShowing(format))
            assertEquals(0.0, MAdsAdsManagementWrapper.getBestAdValue(format), 0.0)
            MAdsAdsManagementWrapper.release(format)
            assertFalse(MAdsAdsManagementWrapper.showBanner(format, "ep", 0, 1f, 1f))
            assertFalse(MAdsAdsManagementWrapper.isHidden(format))
            assertFalse(MAdsAdsManagementWrapper.hideBanner(format))
            assertFalse(MAdsAdsManagementWrapper.removeBanner(format))
        }
        assertEquals(emptyList<String>(), events)
    }
}
