// Stand-in for the MAds SDK's listener types; not the real SDK.
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward

enum class FailureReason { MISSING_APP_KEY }

interface IMediationManagerListener {
    fun onMediationInitialized()
    fun onMediationFailedToInitialize(failureReason: FailureReason, error: String)
}

/** The events every format raises. */
interface IMediationAdEventListener {
    fun onAdLoaded(adInfo: MediationAdInfo)
    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String)
    fun onAdShown(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String)
    fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String)
    fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String)
}

interface IMediationAdInterstitialEventListener : IMediationAdEventListener

interface IMediationAdRewardedVideoEventListener : IMediationAdInterstitialEventListener {
    fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String)
}

interface IMediationAdBannerEventListener : IMediationAdEventListener {
    fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String)
}
