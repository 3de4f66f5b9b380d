/*
 * Holds the server base addresses, and the page and API URLs built from them, as mutable static
 * fields, plus a few shared constants. The field initialisers are fallback values. loadServerUrls
 * replaces them with string resources, and BRCApplication.onCreate calls it at startup.
 */
package com.belsalin;

import android.content.Context;

import com.belsalin.common.R;

public class AppConfig {

    public static String baseUrl = "https://www.booksite.example";

    public static String columnUrl   = baseUrl + "/column/columnView";
    public static String noticeUrl   = baseUrl + "/notice/noticeView";
    public static String faqUrl      = baseUrl + "/notice/faqView";
    public static String qnaUrl      = baseUrl + "/notice/qnaView";
    public static String subscriptionUrl = baseUrl + "/books/subscriptionView";
    public static String authOnlyUrl = baseUrl + "/certify_mobile/authOnlyReq";

    public static String cmsUrl = "https://cms.booksite.example";
    public static String signedUrlApi = cmsUrl + "/api/v1/signed_url?url=";

    public static String dictionaryUrl = "https://dictionary.booksite.example";
    public static String dictionarySearchUrl = dictionaryUrl + "/search/html?q=";

    public static String apiUrl = "https://api.booksite.example";

    public static final String transitionThumbnailName = "transition:thumbnail";

    public static final int codeZero = 0;
    public static final int codeOne = 1;
    public static final int codeTwo = 2;
    public static final int codeThree = 3;
    public static final int codeFour = 4;
    public static final int codeFive = 5;

    public static final int timeoutSeconds = 60;

    /**
     * The derived URLs were concatenated once, when the class loaded. After each base is reset,
     * every URL built from it must be rebuilt here, because changing baseUrl alone would leave
     * them pointing at the old host. Call this before any code reads these fields.
     */
    public static void loadServerUrls(Context appContext) {
        baseUrl = appContext.getString(R.string.base_url);

        columnUrl = baseUrl + "/column/columnView";
        noticeUrl = baseUrl + "/notice/noticeView";
        faqUrl = baseUrl + "/notice/faqView";
        qnaUrl = baseUrl + "/notice/qnaView";
        subscriptionUrl = baseUrl + "/books/subscriptionView";
        authOnlyUrl = baseUrl + "/certify_mobile/authOnlyReq";

        cmsUrl = appContext.getString(R.string.cms_url);
        signedUrlApi = cmsUrl + "/api/v1/signed_url?url=";

        dictionaryUrl = appContext.getString(R.string.dictionary_url);
        dictionarySearchUrl = dictionaryUrl + "/search/html?q=";

        apiUrl = appContext.getString(R.string.api_url);
    }
}
