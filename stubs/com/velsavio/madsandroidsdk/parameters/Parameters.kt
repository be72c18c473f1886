// Stand-in for the MAds SDK's parameter types; not the real SDK.
package com.velsavio.madsandroidsdk.parameters

enum class ContentRating(val id: Int) {
    G(0), PG(1), T(2), MA(3);

    companion object {
        @JvmStatic
        fun getContentRatingFromId(id: Int): ContentRating? = values().firstOrNull { it.id == id }
    }
}

data class MediationInitParameters(
    val appKey: String? = null,
    val childrenPrivacyProtection: Boolean? = null,
    val contentRating: ContentRating? = null,
    val bannerAdUnitIds: List<String> = emptyList(),
    val interstitialAdUnitIds: List<String> = emptyList(),
    val interstitialPostBidAdUnitId: String? = null,
    val rewardedVideoAdUnitIds: List<String> = emptyList(),
    val rewardedVideoPostBidAdUnitId: String? = null,
    val googleAdMobPreload: Boolean = false,
    val segmentName: String? = null,
    val segments: Map<String, String>? = null
) {
    class Builder {
        private var p = MediationInitParameters()
        fun setAppKey(appKey: String?) = apply { p = p.copy(appKey = appKey) }
        fun setChildrenPrivacyProtection(protection: Boolean?) = apply { p = p.copy(childrenPrivacyProtection = protection) }
        fun setContentRating(rating: ContentRating?) = apply { p = p.copy(contentRating = rating) }
        fun setBannerAdUnitIds(ids: List<String>) = apply { p = p.copy(bannerAdUnitIds = ids) }
        fun setInterstitialStandardAdUnitIds(ids: List<String>) = apply { p = p.copy(interstitialAdUnitIds = ids) }
        fun setInterstitialPostBidAdUnitId(id: String?) = apply { p = p.copy(interstitialPostBidAdUnitId = id) }
        fun setRewardedVideoStandardAdUnitIds(ids: List<String>) = apply { p = p.copy(rewardedVideoAdUnitIds = ids) }
        fun setRewardedVideoPostBidAdUnitId(id: String?) = apply { p = p.copy(rewardedVideoPostBidAdUnitId = id) }
        fun setGoogleAdMobPreload(preload: Boolean) = apply { p = p.copy(googleAdMobPreload = preload) }
        fun setSegment(name: String?, segments: Map<String, String>?) = apply { p = p.copy(segmentName = name, segments = segments) }
        fun build() = p
    }
}

class AdLoadParameters

data class AdShowParameters(val entryPointId: String? = null, val rewardToken: HashMap<String?, String?>? = null) {
    class Builder {
        private var p = AdShowParameters()
        fun setEntryPointId(id: String?) = apply { p = p.copy(entryPointId = id) }
        fun setRewardToken(token: HashMap<String?, String?>?) = apply { p = p.copy(rewardToken = token) }
        fun build() = p
    }
}
