// Stand-in for the MAds SDK's mediation providers; not the real SDK.
package com.velsavio.madsandroidsdk.mediation

enum class Mediation { AdMob, AppLovin, IronSource }
