/*
 * Checks how HtmlPageBuilder fills {{name:default}} tokens: a localized value wins, then the
 * builder's own values (publisher HTML-escaped, project id), then the default after the colon, and
 * a token with none of these becomes empty.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.gdpr.MRGSGDPRLocalization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageBuilderTest {

    @Test
    public void fillsTokensFromArgumentsLocalizationAndDefaults() {
        String html = "<html lang=\"{{language:en}}\">{{title:Privacy}}|{{button:OK}}|{{publisher}}|{{project_id}}|{{unknown}}";
        MRGSGDPRLocalization de = new MRGSGDPRLocalization("de", Collections.singletonMap("title", "Datenschutz"));

        // With the "de" localization: language and title come from it, button falls back to OK,
        // the publisher is escaped and the unknown token is dropped.
        String page = new HtmlPageBuilder("42", "A&B <Games>", html, "host", de).buildHtml();
        assertEquals("<html lang=\"de\">Datenschutz|OK|A&amp;B &lt;Games&gt;|42|", page);

        // With no localization and a null publisher every default applies and the publisher token
        // is empty.
        assertEquals("<html lang=\"en\">Privacy|OK||42|", new HtmlPageBuilder("42", null, html, "host", null).buildHtml());
    }
}
