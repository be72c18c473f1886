// Stand-in for the MAds SDK's ad handler interfaces; not the real SDK.
package com.velsavio.madsandroidsdk.base.interfaces

import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.BannerPosition

interface IAdHandler {
    fun loadAd(adLoadParameters: AdLoadParameters)
    fun showAd(adShowParameters: AdShowParameters)
    fun isLoading(): Boolean
    fun isReady(): Boolean
    fun isShowing(): Boolean
    fun getBestAdValue(): Double
    fun release()
}

interface IBannerAdHandler : IAdHandler {
    fun setBannerPosition(position: BannerPosition)
    fun setBannerSize(width: Float, height: Float)
    fun hideBanner()
    fun isHidden(): Boolean
    fun destroyAd()
}
