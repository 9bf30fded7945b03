/*
 * Gives the ISO 639 codes the Java locale data knows and turns a code into a display name, with
 * null and "other" both mapped to one text resource entry.
 */
package org.geometerplus.zlibrary.core.language;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.geometerplus.zlibrary.core.resources.TextResource;

/** Names of book languages, by ISO 639 code. */
public final class LanguageUtil {
	private static List languageCodes;

	private LanguageUtil() {
	}

	/** The codes that have a name. */
	public static synchronized List languageCodes() {
		// The list is built once on the first call and then shared read-only; the method is
		// synchronized so two threads never build it twice.
		if (languageCodes == null) {
			languageCodes = Collections.unmodifiableList(Arrays.asList(Locale.getISOLanguages()));
		}
		return languageCodes;
	}

	/** The language's name in the user's language; "other" is the resource "language/other". */
	public static String languageName(String code) {
		if (code == null || "other".equals(code)) {
			return TextResource.getResource("language").getChild("other").getValue();
		}
		return new Locale(code).getDisplayLanguage();
	}
}
