/*
 * Exposes static entry points, keyed by an integer ad-format id, that look up the SDK handler for
 * banners, interstitials or rewarded videos and then load, show, query or lay out that handler.
 * Each call asks MAdsSDK for the handler again and passes one of three lazily built listeners, one
 * per format. Those listeners relay SDK events to the single stored callback, tagged with their
 * format id. An unknown id, or a handler that lacks the needed interface, makes a method return
 * false or 0.0, or do nothing.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils.MAdsWrapperAdFormat
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils.MAdsWrapperBannerPosition

import kotlin.jvm.JvmStatic

object MAdsAdsManagementWrapper {
    /**
     * Shared by all three listeners and replaced by each setAdEventListener call. While it is
     * null, every relayed event is dropped without error.
     */
    private var mAdsAdsAdEventCallback: MAdsAdsAdEventCallback? = null
    /**
     * Because the property is lazy, every banner lookup hands MAdsSDK this same listener object
     * rather than a new one per call.
     */
    private val bannerEventListener: AdEventListener by lazy { AdEventListener(MAdsWrapperAdFormat.Banners.id) }
    private val interstitialEventListener: AdEventListener by lazy { AdEventListener(MAdsWrapperAdFormat.Interstitials.id) }
    private val rvEventListener: AdEventListener by lazy { AdEventListener(MAdsWrapperAdFormat.RewardedVideos.id) }

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : IAdHandler?> getAdHandler(adFormat: Int): T? {
        val adHandler: IAdHandler?
        if (adFormat == MAdsWrapperAdFormat.Banners.id) {
            val bannerAdHandler = MAdsSDK.getBannerAdHandler(bannerEventListener)
            // A handler that does not implement IAdHandler is treated as absent, the same as an
            // unknown format.
            adHandler = if (bannerAdHandler is IAdHandler) bannerAdHandler else null
        } else if (adFormat == MAdsWrapperAdFormat.Interstitials.id) {
            val interAdHandler = MAdsSDK.getInterstitialAdHandler(interstitialEventListener)
            adHandler = if (interAdHandler is IAdHandler) interAdHandler else null
        } else if (adFormat == MAdsWrapperAdFormat.RewardedVideos.id) {
            val rvAdHandler = MAdsSDK.getRewardedVideoAdHandler(rvEventListener)
            adHandler = if (rvAdHandler is IAdHandler) rvAdHandler else null
        } else {
            // Any id other than the three known formats ends here, so every public method falls
            // back to its default result.
            adHandler = null
        }
        return adHandler as? T
    }

    @JvmStatic
    fun setAdEventListener(listener: MAdsAdsAdEventCallback) {
        mAdsAdsAdEventCallback = listener
    }

    @JvmStatic
    fun getBestAdValue(adFormat: Int): Double {
        return getAdHandler<IAdHandler>(adFormat)?.getBestAdValue() ?: 0.0
    }

    @JvmStatic
    fun isLoading(adFormat: Int): Boolean {
        return getAdHandler<IAdHandler>(adFormat)?.isLoading() ?: false
    }

    @JvmStatic
    fun isShowing(adFormat: Int): Boolean {
        return getAdHandler<IAdHandler>(adFormat)?.isShowing() ?: false
    }

    @JvmStatic
    fun isReady(adFormat: Int): Boolean {
        return getAdHandler<IAdHandler>(adFormat)?.isReady() ?: false
    }

    @JvmStatic
    fun loadAd(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IAdHandler>(adFormat)
        return if (adHandler != null) {
            // A new default AdLoadParameters object is built on every call.
            adHandler.loadAd(AdLoadParameters())
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun showAd(adFormat: Int, entryPointId: String?, rewardToken: HashMap<String?, String?>?): Boolean {
        val adHandler = getAdHandler<IAdHandler>(adFormat)
        return if (adHandler != null) {
            val adShowParameters = AdShowParameters.Builder().setEntryPointId(entryPointId)
                .setRewardToken(rewardToken).build()
            adHandler.showAd(adShowParameters)
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun release(adFormat: Int) {
        getAdHandler<IAdHandler>(adFormat)?.release()
    }

    @JvmStatic
    fun isHidden(adFormat: Int): Boolean {
        return getAdHandler<IBannerAdHandler>(adFormat)?.isHidden() ?: false
    }

    @JvmStatic
    fun showBanner(adFormat: Int, entryPointId: String?, position: Int, width: Float, height: Float): Boolean {
        val adHandler = getAdHandler<IBannerAdHandler>(adFormat)
        return if (adHandler != null) {
            // A position id that getBannerPositionById cannot map skips the setter, which leaves
            // the handler's current position in place.
            MAdsWrapperBannerPosition.getBannerPositionById(position)?.let {
                adHandler.setBannerPosition(
                    it
                )
            }
            adHandler.setBannerSize(width, height)
            showAd(adFormat, entryPointId, null)
        } else {
            false
        }
    }

    @JvmStatic
    fun hideBanner(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IBannerAdHandler>(adFormat)
        return if (adHandler != null) {
            adHandler.hideBanner()
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun removeBanner(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IBannerAdHandler>(adFormat)
        return if (adHandler != null) {
            adHandler.destroyAd()
            true
        } else {
            false
        }
    }

    /**
     * One class implements both the rewarded-video and banner listener interfaces, so it can serve
     * all three formats. The adFormat captured at construction is the id reported in every relayed
     * callback.
     */
    private class AdEventListener(private val adFormat: Int):
        IMediationAdRewardedVideoEventListener,
        IMediationAdBannerEventListener {

        override fun onAdLoaded(adInfo: MediationAdInfo) {
            mAdsAdsAdEventCallback?.onAdLoaded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement()
            )
        }

        /**
         * Only the request id and the error text are relayed for a load failure.
         */
        override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String) {
            mAdsAdsAdEventCallback?.onAdFailedToLoad(
                adFormat,
                adInfo.getRequestId(),
                error
            )
        }

        override fun onAdShown(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdShown(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdShowFailed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                error
            )
        }

        override fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String) {
            // Currency and revenue are read from the impression data and appended after the entry
            // point id.
            mAdsAdsAdEventCallback?.onAdImpressionRegistered(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                impressionData.getCurrency(),
                impressionData.getRevenue()
            )
        }

        override fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdClicked(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdDismissed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        /**
         * The Reward object is not relayed. The callback receives only the ad info fields and the
         * entry point id.
         */
        override fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdRewarded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        /**
         * Relayed with the same ad info fields and entry point id as the show, click and dismiss
         * events.
         */
        override fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdExpanded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdCollapsed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }
    }
}
