/*
 * Collects the version strings of optional third-party SDKs present in the app through reflection,
 * returning a map from display name to version. The init block registers each SDK with its class
 * name and either a static getter name or null. getExternalSdkVersions skips absent classes, reads
 * a static field when no method is given and calls the method otherwise, and keeps only String
 * results. AppsFlyer is read separately through its instance and added first, and getInstance
 * lazily creates one shared object using double-checked locking.
 */
package games.my.mrgs.internal.integration

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.MRGSReflection

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalSDKVersionsInfo private constructor() {

    private val externalSdkList: MutableList<ExternalSdk> = ArrayList()

    private fun getSDKVersionFromField(className: String): String? {
        var version: String? = null
        // The Firebase entry reads com.google.firebase.BuildConfig.VERSION_NAME, while the
        // Applovin entry reads AppLovinSdk.VERSION.
        val fieldName = if (className.contains("BuildConfig")) "VERSION_NAME" else "VERSION"
        // Any reflection failure yields null, so that SDK is left out of the map.
        try {
            val result = MRGSReflection.getStaticField(className, fieldName)
            if (result is String) {
                version = result
            }
        } catch (ignore: Exception) {
        }
        return version
    }

    private fun getSDKVersionFromMethod(className: String, methodName: String): String? {
        var version: String? = null
        try {
            val result = MRGSReflection.invokeStaticMethodWithResult(className, methodName)
            if (result is String) {
                version = result
            }
        } catch (ignore: Exception) {
        }
        return version
    }

    private fun setAppsflyerVersion(versions: MutableMap<String, String>) {
        if (!MRGSReflection.isClassExists(APPSFLYER_SDK_NAME)) {
            return
        }
        // A null instance means nothing is recorded for AppsFlyer.
        val appsFlyerLib = MRGSReflection.invokeStaticMethodWithResult(
            APPSFLYER_SDK_NAME,
            "getInstance"
        ) ?: return
        try {
            val result = MRGSReflection.invokeDynamicMethod(appsFlyerLib, "getSdkVersion")
            if (result is String) {
                // Only the second space-separated token is kept: "x y z" gives "y", and a
                // single-token string is omitted.
                val versionParts = result.split(" ")
                if (versionParts.size >= 2) {
                    versions["AppsFlyer"] = versionParts[1]
                }
            }
        } catch (ignore: Exception) {
        }
    }

    fun getExternalSdkVersions(): Map<String, String> {
        // Insertion order puts AppsFlyer first, followed by the others in init-block order.
        val versions = LinkedHashMap<String, String>()
        setAppsflyerVersion(versions)
        for (sdkEntry in externalSdkList) {
            if (!MRGSReflection.isClassExists(sdkEntry.sdkClassName)) {
                continue
            }
            val version =
                if (sdkEntry.sdkMethodName == null) getSDKVersionFromField(
                    sdkEntry.sdkClassName
                ) else getSDKVersionFromMethod(
                    sdkEntry.sdkClassName, sdkEntry.sdkMethodName
                )
            version?.let { versions[sdkEntry.sdkName] = version }
        }
        return versions
    }

    /**
     * A null sdkMethodName selects the static-field lookup instead of a method call.
     */
    internal data class ExternalSdk(val sdkName: String, val sdkClassName: String, val sdkMethodName: String?)

    companion object {
        private const val TAG = "ExternalSDKVersionsInfo"

        private const val APPLOVIN_SDK_NAME = "com.applovin.sdk.AppLovinSdk"
        private const val IRONSOURCE_SDK_NAME = "com.ironsource.mediationsdk.utils.IronSourceUtils"
        private const val APPSFLYER_SDK_NAME = "com.appsflyer.AppsFlyerLib"
        private const val MY_TRACKER_SDK_NAME = "com.my.tracker.MTracker"
        private const val FIREBASE_SDK_NAME = "com.google.firebase.BuildConfig"
        private const val FACEBOOK_SDK_NAME = "com.facebook.FacebookSdk"
        private const val APPCENTER_SDK_NAME = "com.microsoft.appcenter.AppCenter"

        /**
         * Volatile so that a thread taking the unlocked fast path sees a fully constructed
         * instance.
         */
        @Volatile
        private var instance: ExternalSDKVersionsInfo? = null

        @JvmStatic
        fun getInstance(): ExternalSDKVersionsInfo? {
            // Reads the volatile field once into a local so the common path needs no lock.
            var result = instance
            if (result == null) {
                synchronized(ExternalSDKVersionsInfo::class.java) {
                    result = instance
                    if (result == null) {
                        instance = ExternalSDKVersionsInfo()
                        result = instance
                    }
                }
            }
            return result
        }
    }

    init {
        externalSdkList.add(ExternalSdk("AppCenter", APPCENTER_SDK_NAME, "getSdkVersion"))
        externalSdkList.add(ExternalSdk("Applovin", APPLOVIN_SDK_NAME, null))
        externalSdkList.add(ExternalSdk("IronSource", IRONSOURCE_SDK_NAME, "getSDKVersion"))
        // The replacement yields the class name "com.my.tracker.MyTracker".
        externalSdkList.add(ExternalSdk("MTracker", MY_TRACKER_SDK_NAME.replace("MT", "MyT"), null))
        externalSdkList.add(ExternalSdk("Firebase", FIREBASE_SDK_NAME, null))
        externalSdkList.add(ExternalSdk("Facebook", FACEBOOK_SDK_NAME, "getSdkVersion"))
    }
}
