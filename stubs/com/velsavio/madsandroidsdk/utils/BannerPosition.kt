// Stand-in for the MAds SDK's banner positions; not the real SDK.
package com.velsavio.madsandroidsdk.utils

enum class BannerPosition {
    TOP_START, TOP_CENTER_HORIZONTAL, TOP_END, CENTER, BOTTOM_START, BOTTOM_CENTER_HORIZONTAL, BOTTOM_END
}
