/*
 * Holds the constants shared by dictionary requests: scheme, host, and a path template whose
 * {dictionary_code} and {word} slots subclasses fill in. It also builds the auth header map from
 * the access key.
 */
package com.taldaro.viewer.word.dictionary;

import java.util.HashMap;

public abstract class DictionaryConfig {

	protected static final String SCHEME = "https";
	protected static final String HOST = "www.oxfordlearnersdictionaries.com";
	protected static final String PATH_TEMPLATE =
			"/api/v1/dictionaries/{dictionary_code}/entries/{word}";

	protected static final String PARAM_START = "start";
	protected static final String PARAM_LIMIT = "limit";
	protected static final String PARAM_FORMAT = "format";
	protected static final String PARAM_DC = "_dc";

	protected static final String ACCESS_KEY = "YOUR_ACCESS_KEY";

	public static HashMap< String, String > getAuthParams() {
		// A new map is built on each call, so a caller may add entries without affecting later
		// requests.
		HashMap< String, String > headers = new HashMap<>();
		headers.put( "accessKey", ACCESS_KEY );
		return headers;
	}

}
