// Stand-in for the MAds ad SDK (MAdsSDK and its ad handlers); not the real SDK. It computes everything from
// its inputs and calls listeners synchronously. Each ad unit bids a value computed from its id; a load keeps
// the best bid among the format's ad units (standard and post-bid).
package com.velsavio.madsandroidsdk

import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdInterstitialEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationManagerListener
import com.velsavio.madsandroidsdk.mediation.Mediation
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.parameters.MediationInitParameters
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.NoDataProtectionPolicy
import com.velsavio.madsandroidsdk.utils.BannerPosition

object MAdsSDK {
    private var initialized = false
    private var requests = 0
    var mediation: Mediation? = null; private set
    var startPolicy: DataProtectionPolicy? = null; private set
    var initParameters: MediationInitParameters? = null; private set
    var dataProtectionPolicy: DataProtectionPolicy = NoDataProtectionPolicy(); private set
    var userId: String? = null; private set
    var loggingDebug = false; private set
    var segment: Pair<String, Map<String, String>>? = null; private set
    var testDeviceIds: List<String> = emptyList(); private set
    var debuggerShown = false; private set
    var bannerHandler: BannerAdHandler? = null; private set
    private var interstitialHandler: AdHandler<IMediationAdInterstitialEventListener>? = null
    private var rewardedVideoHandler: RewardedVideoAdHandler? = null

    fun startMediation(
        mediation: Mediation,
        policy: DataProtectionPolicy,
        params: MediationInitParameters,
        listener: IMediationManagerListener
    ) {
        this.mediation = mediation
        startPolicy = policy
        dataProtectionPolicy = policy
        initParameters = params
        initialized = !params.appKey.isNullOrBlank()
        if (!initialized) {
            bannerHandler = null
            interstitialHandler = null
            rewardedVideoHandler = null
            listener.onMediationFailedToInitialize(FailureReason.MISSING_APP_KEY, "no app key given")
            return
        }
        val network = mediation.name
        bannerHandler = BannerAdHandler(AdFormat.Banner, params.bannerAdUnitIds, network)
        interstitialHandler = AdHandler(AdFormat.Interstitial,
            params.interstitialAdUnitIds + listOfNotNull(params.interstitialPostBidAdUnitId), network)
        rewardedVideoHandler = RewardedVideoAdHandler(AdFormat.RewardedVideo,
            params.rewardedVideoAdUnitIds + listOfNotNull(params.rewardedVideoPostBidAdUnitId), network)
        listener.onMediationInitialized()
    }

    fun isInitialized() = initialized

    fun setGDPRDataProtectionPolicy(consent: Boolean) {
        dataProtectionPolicy = DataProtectionPolicyGDPR(consent)
    }

    fun setDoNotSellDataProtectionPolicy(optOut: Boolean) {
        dataProtectionPolicy = DataProtectionPolicyDoNotSell(optOut)
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setLoggingDebug(debug: Boolean) {
        loggingDebug = debug
    }

    fun setSegment(name: String, segments: Map<String, String>) {
        segment = name to segments
    }

    fun setTestMode(deviceIds: List<String>) {
        testDeviceIds = deviceIds
    }

    fun showMediationDebugger() {
        debuggerShown = true
    }

    fun getBannerAdHandler(listener: IMediationAdBannerEventListener): IBannerAdHandler? =
        bannerHandler?.also { it.listener = listener }

    fun getInterstitialAdHandler(listener: IMediationAdInterstitialEventListener): IAdHandler? =
        interstitialHandler?.also { it.listener = listener }

    fun getRewardedVideoAdHandler(listener: IMediationAdRewardedVideoEventListener): IAdHandler? =
        rewardedVideoHandler?.also { it.listener = listener }

    internal fun nextRequestId() = "req-${++requests}"
}

open class AdHandler<L : IMediationAdEventListener>(
    private val adFormat: AdFormat,
    private val adUnitIds: List<String>,
    private val network: String
) : IAdHandler {
    var listener: L? = null
    private var loading = false
    protected var showing = false
    private var ad: MediationAdInfo? = null
    private var bestValue = 0.0
    private var entryPointId = ""

    private fun bid(adUnitId: String) = (adUnitId.hashCode() and 0x3ff) / 100.0

    override fun loadAd(adLoadParameters: AdLoadParameters) {
        loading = true
        val requestId = MAdsSDK.nextRequestId()
        val best = adUnitIds.maxByOrNull { bid(it) }
        loading = false
        if (best == null) {
            listener?.onAdLoadFailed(MediationAdInfo("", requestId, network, ""), "no ad unit for ${adFormat.name}")
            return
        }
        bestValue = bid(best)
        ad = MediationAdInfo(best, requestId, network, "${adFormat.name}/$best")
        listener?.onAdLoaded(ad!!)
    }

    override fun showAd(adShowParameters: AdShowParameters) {
        entryPointId = adShowParameters.entryPointId ?: ""
        val shown = ad
        if (shown == null) {
            listener?.onAdShowFailed(MediationAdInfo("", "", network, ""), "no ad loaded", entryPointId)
            return
        }
        showing = true
        listener?.onAdShown(shown, entryPointId)
        listener?.onAdImpressionRegistered(shown, ImpressionData("USD", bestValue), entryPointId)
        afterShown(shown, adShowParameters, entryPointId)
    }

    /** A full-screen ad closes once shown; banners override this to stay. */
    protected open fun afterShown(shown: MediationAdInfo, params: AdShowParameters, entryPointId: String) {
        dismiss()
    }

    protected fun dismiss() {
        val shown = ad ?: return
        showing = false
        release()
        listener?.onAdDismissed(shown, entryPointId)
    }

    override fun isLoading() = loading
    override fun isReady() = ad != null
    override fun isShowing() = showing
    override fun getBestAdValue() = bestValue

    override fun release() {
        ad = null
        bestValue = 0.0
    }
}

class RewardedVideoAdHandler(adFormat: AdFormat, adUnitIds: List<String>, network: String) :
    AdHandler<IMediationAdRewardedVideoEventListener>(adFormat, adUnitIds, network) {
    override fun afterShown(shown: MediationAdInfo, params: AdShowParameters, entryPointId: String) {
        listener?.onAdRewarded(shown, Reward(params.rewardToken), entryPointId)
        dismiss()
    }
}

class BannerAdHandler(adFormat: AdFormat, adUnitIds: List<String>, network: String) :
    AdHandler<IMediationAdBannerEventListener>(adFormat, adUnitIds, network), IBannerAdHandler {
    var position: BannerPosition? = null; private set
    var size = 0f to 0f; private set
    private var hidden = false

    override fun afterShown(shown: MediationAdInfo, params: AdShowParameters, entryPointId: String) {
        hidden = false
    }

    override fun setBannerPosition(position: BannerPosition) {
        this.position = position
    }

    override fun setBannerSize(width: Float, height: Float) {
        size = width to height
    }

    override fun hideBanner() {
        hidden = true
    }

    override fun isHidden() = hidden

    override fun destroyAd() {
        hidden = false
        if (showing) dismiss() else release()
    }
}
