/*
 * Maps integer ids sent from Unity onto MAds SDK banner positions, mediation providers and ad
 * formats. Each nested enum pairs an id with an SDK value. Its companion lookup scans values() in
 * declaration order and returns the first match, or null for an unknown id.
 * MAdsSDKWrapper.startMediation returns false when the mediation lookup yields null.
 */
package com.velsavio.madsunityplugin.utils

import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.mediation.Mediation
import com.velsavio.madsandroidsdk.utils.BannerPosition

class MAdsSDKWrapperUtils {

    enum class MAdsWrapperBannerPosition(
        val id: Int,
        val position: BannerPosition
    ) {
        TOP_LEFT(0, BannerPosition.TOP_START),
        TOP_CENTER(1, BannerPosition.TOP_CENTER_HORIZONTAL),
        TOP_RIGHT(2, BannerPosition.TOP_END),
        CENTERED(3, BannerPosition.CENTER),
        BOTTOM_LEFT(4, BannerPosition.BOTTOM_START),
        BOTTOM_CENTER(5, BannerPosition.BOTTOM_CENTER_HORIZONTAL),
        BOTTOM_RIGHT(6, BannerPosition.BOTTOM_END);

        companion object {
            /**
             * Ids 0 to 6 map one to one, so 5 gives BOTTOM_CENTER_HORIZONTAL, while 7 or -1 gives
             * null.
             */
            fun getBannerPositionById(id: Int): BannerPosition? {
                values().forEach {
                    if (it.id == id) return it.position
                }
                return null
            }
        }
    }

    internal enum class MAdsWrapperMediation(
        val id: Int,
        val mediation: Mediation
    ) {
        AdMob(0, Mediation.AdMob),
        AppLovin(1, Mediation.AppLovin),
        IronSource(2, Mediation.IronSource);

        companion object {
            fun getMediationById(id: Int): Mediation? {
                values().forEach {
                    if (it.id == id) return it.mediation
                }
                return null
            }
        }
    }

    internal enum class MAdsWrapperAdFormat(
        val id: Int,
        val adFormat: AdFormat
    ) {
        /**
         * The ids are the powers of two 1, 2 and 4, but the lookup matches exact ids only, so a
         * combined value such as 3 returns null.
         */
        Banners(1, AdFormat.Banner),
        Interstitials(2, AdFormat.Interstitial),
        RewardedVideos(4, AdFormat.RewardedVideo);

        companion object {
            internal fun getAdFormatFromId(id: Int): AdFormat? {
                values().forEach {
                    if (it.id == id) return it.adFormat
                }
                return null
            }
        }
    }
}
