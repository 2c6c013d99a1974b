/*
 * Persists agreement state in the private mrgsgdpr shared preferences: the agreed version and
 * publisher, whether advertising was accepted, and the latest server compliance data. Each getter
 * reopens the preferences and falls back to a default when a key is absent, and reset clears every
 * key at once. Writes use apply, so they are committed asynchronously.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.annotation.RestrictTo

import org.json.JSONException
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class VersionHandler {

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
    }

    /**
     * Null advertising or publisher arguments leave the previously stored values untouched rather
     * than clearing them.
     */
    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean? = null) {
        getPrefs(context).edit().apply {
            putInt("version", version)
            if (withAdvertising != null) {
                putBoolean("advertising", withAdvertising)
            }
            if (publisher != null) {
                putString("publisher", publisher)
            }
        }.apply()
    }

    fun setAgreementVersion(context: Context, compliance: ComplianceInfo) {
        getPrefs(context).also {
            // The GDPR flag is written only while the stored value is 0 or absent. Once it is set
            // to 1, this method never overwrites it.
            val needsGdprApplies = it.getInt("MRGS_gdprApplies", 0) == 0

            it.edit().apply {
                putInt("ServerVersion", compliance.agreementVersion)
                putLong("ServerTime", compliance.agreementTime)
                putString("latest_compliance", compliance.originalJson.toString())

                if (needsGdprApplies) {
                    putInt("MRGS_gdprApplies", if (compliance.isUnderGDPR) 1 else 0)
                }
            }.apply()
        }
    }

    fun getAgreementVersion(context: Context): Int {
        return getPrefs(context).getInt("ServerVersion", 1)
    }

    @Suppress("TooGenericExceptionCaught")
    fun getAgreementTime(context: Context): Long {
        // If the key holds an Int instead of a Long, getLong throws, so the value is reread as an
        // Int. Any further failure yields 0.
        return try {
            getPrefs(context).getLong("ServerTime", 0)
        } catch (e: Exception) {
            try {
                getPrefs(context).getInt("ServerTime", 0).toLong()
            } catch (e: Exception) {
                0L
            }
        }
    }

    fun getAgreedVersion(context: Context): Int {
        return getPrefs(context).getInt("version", -1)
    }

    fun getAgreedPublisher(context: Context) = getPrefs(context).getString("publisher", "") ?: ""

    fun getLatestCompliance(context: Context): ComplianceInfo? {
        return try {
            // A missing, empty or unparseable stored string all yield null.
            getPrefs(context).getString("latest_compliance", null)?.let {
                if (it.isNotEmpty()) {
                    ComplianceInfo(JSONObject(it))
                } else {
                    null
                }
            }
        } catch (e: JSONException) {
            Log.e("MRGSGDPR", "Couldn't read latest compliance")
            null
        }
    }

    fun isAdvertisingAccepted(context: Context) = getPrefs(context).getBoolean("advertising", false)

    fun reset(context: Context) {
        getPrefs(context).edit().clear().apply()
    }
}
