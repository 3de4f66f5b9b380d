/*
 * Builds the entry URL by filling the dictionary code and the word into DictionaryConfig's path
 * template and adding format=xml. It then sends a GET with no form params and the auth map as the
 * request headers.
 */
package com.taldaro.viewer.word.dictionary;

import android.content.Context;
import android.net.Uri;

import com.taldaro.wrapper.RequestHelper;

public class DictionaryApi extends DictionaryConfig {

	private static final String DICTIONARY_CODE = "english_intermediate";

	public static void lookupEntry( Context c, String word, RequestHelper.ResponseListener l, RequestHelper.ErrorListener el ) {
		RequestHelper.requestWithParamsHeadersAndError(
				c,
				RequestHelper.HttpMethod.GET,
				new Uri.Builder()
						.scheme( SCHEME )
						.authority( HOST )
						.path( PATH_TEMPLATE
								.replace( "{dictionary_code}", DICTIONARY_CODE )
								.replace( "{word}", word ) )
						.appendQueryParameter( "format", "xml" )
						.toString(),
				null,
				getAuthParams(),
				l,
				el );
	}

}
