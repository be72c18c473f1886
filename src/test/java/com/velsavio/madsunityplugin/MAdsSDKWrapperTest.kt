/*
 * Checks that MAdsSDKWrapper's static calls reach MAdsSDK: how startMediation reports its outcome
 * through the callback and its return value, how its integer arguments turn into the mediation and
 * init parameters, and how consent and settings calls arrive. Every start goes through the start
 * helper with the same fixed ids, so cases differ only by mediation code, app key and children
 * protection. Each callback result is appended to heard in order, and the assertions read it back.
 * The wrapper and MAdsSDK keep state between calls, so each check depends on the starts before it
 * in the same test.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.mediation.Mediation
import com.velsavio.madsandroidsdk.parameters.ContentRating
import com.velsavio.madsandroidsdk.parameters.MediationInitParameters
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.NoDataProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MAdsSDKWrapperTest {
    private val heard = mutableListOf<String>()
    private val callback = object : MAdsSDKInitialisationCallback {
        override fun onInitialisationCompleted() { heard += "completed" }
        override fun onInitialisationFailed(error: String) { heard += error }
    }

    private fun start(mediation: Int, appKey: String?, childrenProtection: Int = 1) = MAdsSDKWrapper.startMediation(
        callback, mediation, childrenProtection, appKey, 2, arrayOf("b1", "b2"), arrayOf("i1"), arrayOf("r1"),
        "i-post", null, true, "whales", mapOf("level" to "3")
    )

    @Test
    fun startMediationReportsItsOutcome() {
        start(0, "key")
        // Mediation code 3 returns false and calls back nothing. The earlier parameters stay in
        // place, so heard holds only the first completion and the app key is still "key".
        assertFalse(start(3, "other"))
        assertEquals(listOf("completed"), heard)
        assertEquals("key", MAdsSDK.initParameters?.appKey)

        // A null app key still returns true but fails through the callback, so the wrapper is left
        // uninitialised.
        assertTrue(start(1, null))
        assertEquals("MISSING_APP_KEY: no app key given", heard.last())
        assertFalse(MAdsSDKWrapper.isInitialized())

        // Code 2 starts IronSource. Children protection 1 becomes true, and the arrays arrive as
        // lists.
        assertTrue(start(2, "key"))
        assertEquals("completed", heard.last())
        assertTrue(MAdsSDKWrapper.isInitialized())
        assertEquals(Mediation.IronSource, MAdsSDK.mediation)
        assertEquals(MediationInitParameters("key", true, ContentRating.T, listOf("b1", "b2"), listOf("i1"), "i-post",
            listOf("r1"), null, true, "whales", mapOf("level" to "3")), MAdsSDK.initParameters)
        // Children protection 0 gives false, and 7 gives null.
        start(2, "key", 0)
        assertEquals(false, MAdsSDK.initParameters?.childrenPrivacyProtection)
        start(2, "key", 7)
        assertEquals(null, MAdsSDK.initParameters?.childrenPrivacyProtection)
    }

    // The only test that sets a consent, so the first start sees none.
    @Test
    fun lastConsentReachesTheSdkAndTheNextStart() {
        start(0, "key")
        assertTrue(MAdsSDK.startPolicy is NoDataProtectionPolicy)
        MAdsSDKWrapper.setGDPRDataProtection(true)
        assertEquals(DataProtectionPolicyGDPR(true), MAdsSDK.dataProtectionPolicy)
        // Each consent setter replaces the previous policy, and the next start takes the latest
        // one.
        MAdsSDKWrapper.setDoNotSellDataProtection(false)
        assertEquals(DataProtectionPolicyDoNotSell(false), MAdsSDK.dataProtectionPolicy)
        start(0, "key")
        assertEquals(DataProtectionPolicyDoNotSell(false), MAdsSDK.startPolicy)
    }

    @Test
    fun settingsReachTheSdk() {
        // The String array of test devices is read back from MAdsSDK as a list.
        MAdsSDKWrapper.setUserId("u1")
        MAdsSDKWrapper.setLoggingDebug(true)
        MAdsSDKWrapper.setSegment("s", mapOf("k" to "v"))
        MAdsSDKWrapper.setTestMode(arrayOf("d1", "d2"))
        MAdsSDKWrapper.showMediationDebugger()
        assertEquals("u1", MAdsSDK.userId)
        assertTrue(MAdsSDK.loggingDebug)
        assertEquals("s" to mapOf("k" to "v"), MAdsSDK.segment)
        assertEquals(listOf("d1", "d2"), MAdsSDK.testDeviceIds)
        assertTrue(MAdsSDK.debuggerShown)
    }
}
