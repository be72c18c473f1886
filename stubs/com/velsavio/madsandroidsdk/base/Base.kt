// Stand-in for the MAds SDK's ad format and ad data types; not the real SDK.
package com.velsavio.madsandroidsdk.base

enum class AdFormat { Banner, Interstitial, RewardedVideo }

class MediationAdInfo(
    private val adUnitId: String,
    private val requestId: String,
    private val networkName: String,
    private val networkPlacement: String
) {
    fun getAdUnitId() = adUnitId
    fun getRequestId() = requestId
    fun getNetworkName() = networkName
    fun getNetworkPlacement() = networkPlacement
}

class ImpressionData(private val currency: String, private val revenue: Double) {
    fun getCurrency() = currency
    fun getRevenue() = revenue
}

class Reward(val rewardToken: Map<String?, String?>?)
