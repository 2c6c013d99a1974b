/*
 * Chooses which bundled HTML agreement page and which localization to show, and checks that an
 * asset exists. findSuitableHtmlFile dispatches on the show reason to the per-reason helpers. Each
 * helper returns the caller-supplied file name when it is non-empty and otherwise a built-in
 * default. findSuitableLocalization matches the device locale against the supplied list.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import androidx.annotation.VisibleForTesting

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason

import java.io.File
import java.io.IOException
import java.util.Locale

const val DEFAULT_LOCALIZATION_LANGUAGE = "en"

internal fun findSuitableHtmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    hasAdvertisingAgreement: Boolean
): String? {
    // The PIPA initial case is checked before the reason switch, so it wins over the regular
    // initial file even when one is configured.
    if (reason == MRGSGDPRShowReason.INITIAL && agreement?.regulation == MRGSGDPRRegulation.PIPA) {
        return if (params.pipaInitialAgreementFile.isNullOrEmpty()) {
            "mrgspipa_advertising.html"
        } else {
            params.pipaInitialAgreementFile
        }
    }

    return when (reason) {
        MRGSGDPRShowReason.INITIAL -> {
            findInitialSuitableHtmlFile(params.initialAgreementFile, params.withAdvertising())
        }
        MRGSGDPRShowReason.VERSION_UPDATE -> {
            // The advertising page is used only when the params ask for advertising and the user
            // has not yet accepted it. For example, withAdvertising true and
            // hasAdvertisingAgreement true gives the plain update page.
            val advertisingAgreement = params.withAdvertising() && !hasAdvertisingAgreement
            findUpdateSuitableHtmlFile(params.updateAgreementFile, advertisingAgreement)
        }
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> {
            findPublisherSuitableHtmlFile(params.publisherUpdateFile)
        }
        else -> {
            null
        }
    }
}

@VisibleForTesting
internal fun findInitialSuitableHtmlFile(htmlFile: String?, withAdvertising: Boolean) =
    if (htmlFile.isNullOrEmpty()) {
        if (withAdvertising) {
            "mrgsgdpr_advertising.html"
        } else {
            "mrgsgdpr.html"
        }
    } else {
        htmlFile
    }

@VisibleForTesting
internal fun findUpdateSuitableHtmlFile(htmlFile: String?, withAdvertising: Boolean) =
    if (htmlFile.isNullOrEmpty()) {
        if (withAdvertising) {
            "mrgsgdpr_update_advertising.html"
        } else {
            "mrgsgdpr_update.html"
        }
    } else {
        htmlFile
    }

@VisibleForTesting
internal fun findPublisherSuitableHtmlFile(htmlFile: String?) =
    if (htmlFile.isNullOrEmpty()) {
        "mrgsgdpr_publisher_update.html"
    } else {
        htmlFile
    }

internal fun findSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    // Keyed by language code in list order, so a later entry with the same language replaces an
    // earlier one.
    val languageMap: MutableMap<String, MRGSGDPRLocalization> = LinkedHashMap<String, MRGSGDPRLocalization>().apply {
        for (localization in localizations) {
            put(localization.language, localization)
        }
    }

    val locale = Locale.getDefault()
    // Builds a tag such as pt-BR. With no country set it becomes pt-, which only matches a key
    // spelled exactly that way.
    val fullLanguage = locale.language + "-" + locale.country
    // Lookup falls through the exact locale, then the bare language, then the English default, and
    // returns null only when all three miss.
    return languageMap[fullLanguage]?.also {
        Log.w("MRGSGDPR", "Find localization for locale: $fullLanguage")
    } ?: run {
        languageMap[locale.language]?.also {
            Log.w("MRGSGDPR", "Find localization for locale: $fullLanguage")
        }
    } ?: run {
        val defaultLocalization = languageMap[DEFAULT_LOCALIZATION_LANGUAGE]
        if (defaultLocalization != null) {
            Log.w(
                "MRGSGDPR", "Find localization for default language: $DEFAULT_LOCALIZATION_LANGUAGE"
            )
        } else {
            Log.w(
                "MRGSGDPR",
                "Couldn't find localization neither for " +
                        "locale: $fullLanguage nor for default language: $DEFAULT_LOCALIZATION_LANGUAGE"
            )
        }
        defaultLocalization
    }
}

@Throws(IOException::class)
internal fun checkAssets(context: Context, pathname: String) {
    val file = File(pathname)
    // A bare file name has no parent, so the asset root is listed. For html/a.html, the html
    // folder is listed and a.html is looked up in it.
    val assetsFiles = context.assets.list(file.parent ?: "")
        ?: throw IllegalStateException("assets list is null.")

    if (!assetsFiles.contains(file.name)) {
        throw IllegalStateException(" Couldn't find file in assets: $pathname")
    }
}
