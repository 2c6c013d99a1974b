/*
 * Turns an agreement page template into the final HTML by filling every token in one regex pass.
 */
package games.my.mrgs.gdpr.internal

import android.text.TextUtils

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRLocalization

/**
 * Fills the page's tokens, written {{name}} or {{name:default text}}. project_id, publisher, host
 * and language come from the arguments (HTML-escaped); any other name takes the localization's
 * text of that name, or else the token's default. An unknown token without a default becomes "".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String?,
    private val html: String,
    private val host: String,
    private val localization: MRGSGDPRLocalization?
) {

    fun buildHtml(): String {
        // Only these four values are HTML-escaped. Localization texts and token defaults go into
        // the page as they are. Without a localization the language is
        // DEFAULT_LOCALIZATION_LANGUAGE.
        val values = mapOf(
            "project_id" to projectId,
            "publisher" to publisher.orEmpty(),
            "host" to host,
            "language" to (localization?.language ?: DEFAULT_LOCALIZATION_LANGUAGE)
        ).mapValues { TextUtils.htmlEncode(it.value) }

        return TOKEN.replace(html) { match ->
            val name = match.groupValues[1]
            // For {{title:Terms}} with no localization text named title, the result is Terms. For
            // {{title}}, group 2 did not take part, so groupValues gives "" and the token
            // vanishes.
            values[name] ?: localization?.getText(name) ?: match.groupValues[2]
        }
    }

    private companion object {
        /**
         * Group 1 is the name, made of word characters. Group 2 is the optional default, which
         * runs up to the first closing brace, so a default can't contain '}'.
         */
        val TOKEN = Regex("""\{\{(\w+)(?::([^}]*))?\}\}""")
    }
}
