/*
 * Static helpers that start the thumbnail, word-list and word-detail screens, each putting into
 * the intent the extras that screen needs.
 */
package com.taldaro.viewer.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belsalin.rest.response.dao.Word;
import com.taldaro.viewer.R;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.thumbnail.ThumbnailActivity;
import com.taldaro.viewer.word.WordActivity;
import com.taldaro.viewer.word.WordDetailActivity;

public class Navigator {

    public static void openThumbnails(Context context) {
        Intent i = new Intent(context, ThumbnailActivity.class);
        // The page currently held by PageCache is passed under "page".
        i.putExtra("page", PageCache.getInstance(context).getCurrentPage());
        context.startActivity(i);
        // The custom transition is applied only when the context is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        }
    }

    public static void openWord(Context context, String userGuid) {
        Intent intent = new Intent(context, WordActivity.class);
        intent.putExtra("userId", userGuid);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        }
    }

    public static void openWordDetail(Context context, Word word, boolean local) {
        Intent i = new Intent(context, WordDetailActivity.class);
        // Both detail helpers use the key "word", with a Word object here and a plain string in
        // openWordDetailWithTitle, and neither sets a custom transition.
        i.putExtra("word", word);
        i.putExtra("searched", local);
        context.startActivity(i);
    }

    public static void openWordDetailWithTitle(Context context, String word, String title, boolean local) {
        Intent i = new Intent(context, WordDetailActivity.class);
        i.putExtra("word", word);
        i.putExtra("title", title);
        i.putExtra("searched", local);
        context.startActivity(i);
    }
}
