package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.velsavio.madsandroidsdk.base.listener.IMediationManagerListener
import com.velsavio.madsandroidsdk.parameters.ContentRating
import com.velsavio.madsandroidsdk.parameters.MediationInitParameters
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.NoDataProtectionPolicy
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils

/**
 * This class wraps the callable methods of the MAds SDK
 * */
object MAdsSDKWrapper {
    /**
     * Start the selected mediation with the given parameters.
     *
     * @param sdkCallback         the callback class
     * @param mediation           the mediation provider id
     * @param childrenProtection  the value for the children's privacy protection (0 = false, 1 = true, others = null)
     * @param appKey              the key of the app on the dashboard
     * @param contentRating       the content rating of the game
     * @param bannerAdUnitIds     the array of keys of banner ad units
     * @param standardInterstitialAdUnitIds     the array of keys of standard interstitial ad units
     * @param standardRVAdUnitIds               the array of keys of standard rewarded videos ad units
     * @param postBidInterstitialAdUnitId       the key of post bid interstitial ad unit
     * @param postBidRVAdUnitId                 the key of post bid rewarded videos ad unit
     * @param preloadEnabled      the boolean for preloading
     * @param segmentName         the segment name from the dashboard
     * @param segments            the map of segment arguments
     * @return                    A Boolean indicating whether the start is successful.
     */
    @JvmStatic
    fun startMediation(
        sdkCallback: MAdsSDKInitialisationCallback,
        mediation: Int,
        childrenProtection: Int,
        appKey: String?,
        contentRating: Int,
        bannerAdUnitIds: Array<String>,
        standardInterstitialAdUnitIds: Array<String>,
        standardRVAdUnitIds: Array<String>,
        postBidInterstitialAdUnitId: String?,
        postBidRVAdUnitId: String?,
        preloadEnabled: Boolean,
        segmentName: String?,
        segments: Map<String, String>?
    ): Boolean {
        // Callback to notify the Unity SDK of initialisation result
        val initCallback = object : IMediationManagerListener {
            override fun onMediationFailedToInitialize(
                failureReason: FailureReason,
                error: String
            ) {
                // The message joins the FailureReason enum name with the SDK error text.
                sdkCallback.onInitialisationFailed("${failureReason.name}: $error")
            }

            override fun onMediationInitialized() {
                sdkCallback.onInitialisationCompleted()
            }
        }
        // Setup the privacy protection
        val childrenPrivacyProtection =
            when (childrenProtection) {
                // An Int is used so that a third state exists: any value other than 0 or 1 leaves
                // protection unset (null).
                0 -> false
                1 -> true
                else -> null
            }
        // Setup the data protection
        val dataProtectionPolicy = WrapperDataPolicy.getDataProtectionPolicy()
        // Setup the mediation
        val mediationById =
            MAdsSDKWrapperUtils.MAdsWrapperMediation.getMediationById(mediation) ?: return false
        // Setup mediation parameters
        val initParameters = MediationInitParameters.Builder()
            .setAppKey(appKey)
            .setChildrenPrivacyProtection(childrenPrivacyProtection)
            .setContentRating(
                ContentRating.getContentRatingFromId(contentRating)
            )
            .setBannerAdUnitIds(bannerAdUnitIds.toList())
            .setInterstitialStandardAdUnitIds(standardInterstitialAdUnitIds.toList())
            .setInterstitialPostBidAdUnitId(postBidInterstitialAdUnitId)
            .setRewardedVideoStandardAdUnitIds(standardRVAdUnitIds.toList())
            .setRewardedVideoPostBidAdUnitId(postBidRVAdUnitId)
            .setGoogleAdMobPreload(preloadEnabled)
            .setSegment(segmentName, segments)
            .build()

        // The data policy is read once, before this call. Consent changes made after start reach
        // the SDK only through the MAdsSDK setters.
        MAdsSDK.startMediation(
            mediationById,
            dataProtectionPolicy,
            initParameters,
            initCallback
        )
        // True only means the mediation id was recognised and the start was requested. An unknown
        // id returns false earlier, and the real outcome arrives through initCallback.
        return true
    }

    /**
     * Check if the Mediation Manager is initialized.
     * @return              true if initialized, false if not initialized.
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        return MAdsSDK.isInitialized()
    }

    /**
     * Method to set the privacy protection policy (GDPR)
     * @param optIn     true if user has opted in, false otherwise.
     */
    @JvmStatic
    fun setGDPRDataProtection(optIn: Boolean) {
        // Records the choice so a later startMediation passes it in its init parameters, and also
        // forwards it to an SDK that may already be running.
        WrapperDataPolicy.setDataProtectionPolicy(WrapperDataPolicy.GDPR, optIn)
        MAdsSDK.setGDPRDataProtectionPolicy(optIn)
    }

    /**
     * Method to set the privacy protection policy (Do Not Sell DPP)
     * @param optOut     true if user has opted out, false otherwise.
     */
    @JvmStatic
    fun setDoNotSellDataProtection(optOut: Boolean) {
        // Same as GDPR, and it replaces any GDPR choice stored earlier.
        WrapperDataPolicy.setDataProtectionPolicy(WrapperDataPolicy.DoNotSell, optOut)
        MAdsSDK.setDoNotSellDataProtectionPolicy(optOut)
    }

    /**
     * Provide user ID to the MAds SDK.
     * @param userId        the unique user id.
     */
    @JvmStatic
    fun setUserId(userId: String) {
        MAdsSDK.setUserId(userId)
    }

    /**
     * Method to enable debug logging on Logcat
     * @param debugLogs     true to enable debug logs, false otherwise.
     */
    @JvmStatic
    fun setLoggingDebug(debugLogs: Boolean) {
        MAdsSDK.setLoggingDebug(debugLogs)
    }

    /**
     * Set segment to selected mediation.
     * @param segmentName the segment name.
     * @param segments a map with pairs of segment arguments.
     */
    @JvmStatic
    fun setSegment(segmentName: String, segments: Map<String, String>) {
        MAdsSDK.setSegment(segmentName, segments)
    }

    /**
     * Enable test mode for the given devices.
     * @param deviceIds     array of testing devices.
     */
    @JvmStatic
    fun setTestMode(deviceIds: Array<String>) {
        // The SDK takes a List, so the array from the caller is converted.
        MAdsSDK.setTestMode(deviceIds.toList())
    }

    /**
     * Show mediation debugger.
     */
    @JvmStatic
    fun showMediationDebugger() {
        MAdsSDK.showMediationDebugger()
    }

    /**
     * Process-wide consent state kept for the next startMediation call. Both entries start
     * disabled, so no policy applies until a setter runs. The stored consent defaults (GDPR false,
     * DoNotSell true) are used only if an entry is enabled without a consent being set.
     */
    private enum class WrapperDataPolicy(
        private var consent: Boolean,
        private var enabled: Boolean = false
    ) {
        GDPR(false),
        DoNotSell(true);

        companion object {
            internal fun getDataProtectionPolicy(): DataProtectionPolicy {
                // firstOrNull is enough because setDataProtectionPolicy keeps at most one entry
                // enabled.
                values().firstOrNull { it.enabled }?.let {
                    return when (it) {
                        GDPR -> DataProtectionPolicyGDPR(it.consent)
                        DoNotSell -> DataProtectionPolicyDoNotSell(it.consent)
                    }
                }
                // Reached when neither setter has been called since the process started.
                return NoDataProtectionPolicy()
            }

            /**
             * Clears every entry before enabling one, so at most one policy is active and the last
             * call wins. For example, GDPR(true) then DoNotSell(false) leaves only DoNotSell, with
             * consent false.
             */
            internal fun setDataProtectionPolicy(dataProtectionPolicy: WrapperDataPolicy, isOptingIn: Boolean) {
                values().forEach { it.enabled = false }
                dataProtectionPolicy.enabled = true
                dataProtectionPolicy.consent = isOptingIn
            }
        }
    }
}
