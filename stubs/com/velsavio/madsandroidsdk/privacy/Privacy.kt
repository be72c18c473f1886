// Stand-in for the MAds SDK's data protection policies; not the real SDK.
package com.velsavio.madsandroidsdk.privacy

interface DataProtectionPolicy

data class DataProtectionPolicyGDPR(val consent: Boolean) : DataProtectionPolicy

data class DataProtectionPolicyDoNotSell(val optOut: Boolean) : DataProtectionPolicy

class NoDataProtectionPolicy : DataProtectionPolicy
