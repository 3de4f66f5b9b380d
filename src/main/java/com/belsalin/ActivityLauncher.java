/*
 * Starts the app's screens through static helpers. Each helper builds an explicit Intent for one
 * activity class, attaches the data that screen needs as extras under fixed string keys, and calls
 * startActivity. The receiving activities must read back the same keys, so a key renamed here must
 * be renamed there too. Two helpers also swap the enter and exit animation when the caller is an
 * Activity. One opens a screen for a result, and one builds a product in memory just to show the
 * redeem-success screen.
 */
package com.belsalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.belsalin.alarm.AlarmActivity;
import com.belsalin.auth.ChangePasswordActivity;
import com.belsalin.auth.FindIdActivity;
import com.belsalin.auth.FindPasswordActivity;
import com.belsalin.auth.LoginActivity;
import com.belsalin.auth.LogoutActivity;
import com.belsalin.auth.ProfileActivity;
import com.belsalin.auth.RegisterActivity;
import com.belsalin.auth.UpdateProfileActivity;
import com.belsalin.auth.popup.SearchCityActivity;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.CSActivity;
import com.belsalin.bookshelf.CategoryActivity;
import com.belsalin.bookshelf.DeleteReadHistory;
import com.belsalin.bookshelf.PurchaseActivity;
import com.belsalin.bookshelf.SampleBookshelfActivity;
import com.belsalin.bookshelf.SearchBookActivity;
import com.belsalin.bookshelf.StageChooser;
import com.belsalin.game.GameActivity;
import com.belsalin.note.NoteActivity;
import com.belsalin.recording.RecordingActivity;
import com.belsalin.redeem.RedeemActivity;
import com.belsalin.redeem.RedeemSuccessActivity;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Product;
import com.belsalin.rest.response.dao.Series;
import com.belsalin.rest.response.dao.User;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.words.WordActivity;
import com.belsalin.words.WordDetailActivity;
import com.taldaro.brc.R;

import java.util.ArrayList;

public class ActivityLauncher {
    public static void openUpdateProfile(Context context){
        Intent intent = new Intent(context, UpdateProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * Uses an implicit ACTION_VIEW intent, so the system picks whichever app handles the URL's
     * scheme. If no app can, startActivity throws ActivityNotFoundException, which reaches the
     * caller because nothing here catches it.
     */
    public static void openUrl(final Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void openWordDetail(final Context context, final Word word) {
        Intent intent = new Intent(context, WordDetailActivity.class);
        // The whole Word object travels under "word", so Word must be a type that putExtra
        // accepts, such as Serializable or Parcelable.
        intent.putExtra("word", word);
        context.startActivity(intent);
    }

    /**
     * Opens the same screen under the same "word" key as openWordDetail, but here the value is a
     * plain String plus a "searched" flag. The detail screen therefore receives one of two value
     * types under that key.
     */
    public static void openWordDetailSearched(final Context context, final String word, boolean searched) {
        Intent intent = new Intent(context, WordDetailActivity.class);
        intent.putExtra("word", word);
        intent.putExtra("searched", searched);
        context.startActivity(intent);
    }

    public static void openWordList(final Context context) {
        Intent intent = new Intent(context, WordActivity.class);
        context.startActivity(intent);

        // overridePendingTransition exists only on Activity, so an application or service context
        // keeps the default transition. The call has to follow startActivity to apply to the
        // transition just requested.
        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.step_back);
        }
    }

    public static void openAlarm(final Context context) {
        Intent intent = new Intent(context, AlarmActivity.class);
        context.startActivity(intent);
    }

    public static void openBookshelf(final Context context, final User user) {
        // Passing a null Uri makes setData leave the intent without data, so the bookshelf's
        // getData() returns null.
        openBookshelfWithUri(context, user, null);
    }

    /**
     * BootstrapActivity passes the data Uri of its own launch intent here. It is forwarded as this
     * intent's data, not as an extra.
     */
    public static void openBookshelfWithUri(final Context context, final User user, final Uri uri) {
        Intent intent = new Intent(context, BookshelfActivity.class);
        intent.putExtra("user", user);
        intent.setData(uri);

        context.startActivity(intent);
    }

    /**
     * Intent has no putExtra for a SparseArray, so the map is flattened. Each int key becomes a
     * String extra key holding that key's level list, and the "levels" extra lists those key
     * strings so the receiver knows which extras to read. For example, keys 3 and 7 give "levels"
     * = ["3","7"], extra "3" = the list for 3, and extra "7" = the list for 7. Purely numeric keys
     * cannot collide with the named extras set afterwards.
     */
    public static void openCategory(final Context context, final ArrayList<Series> series, final SparseArray<ArrayList<Level>> levelArrays, final int selectedSeries, final Level selectedLevel) {
        Intent intent = new Intent(context, CategoryActivity.class);
        ArrayList<String> levels = new ArrayList<String>();

        // Calls size() on levelArrays, so it must not be null. An empty array gives an empty
        // "levels" list and no per-key extras.
        for (int i = 0; i < levelArrays.size(); i++) {
            levels.add(String.valueOf(levelArrays.keyAt(i)));
            intent.putExtra(String.valueOf(levelArrays.keyAt(i)), levelArrays.valueAt(i));
        }

        intent.putExtra("levels", levels);
        intent.putExtra("series", series);
        intent.putExtra("selectedSeries", selectedSeries);
        intent.putExtra("selectedLevel", selectedLevel);

        context.startActivity(intent);
    }

    public static void openChangePassword(final Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(intent);
    }

    public static void openCsCenter(final Context context) {
        Intent intent = new Intent(context, CSActivity.class);
        context.startActivity(intent);
    }

    /**
     * The two ints are stored under the keys "width" and "height", which is where
     * DeleteReadHistory has to look for them.
     */
    public static void openDeleteReadHistory(final Context context, final Book book, final int status, final int extra) {
        Intent intent = new Intent(context, DeleteReadHistory.class);
        intent.putExtra("book", book);
        intent.putExtra("width", status);
        intent.putExtra("height", extra);
        context.startActivity(intent);
    }

    public static void openFindId(final Context context) {
        Intent intent = new Intent(context, FindIdActivity.class);
        context.startActivity(intent);
    }

    /**
     * The code travels under the key "id".
     */
    public static void openFindPassword(final Context context, final String code) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        intent.putExtra("id", code);
        context.startActivity(intent);
    }

    /**
     * apiType is stored under "stage" and identifier under "series", so GameActivity finds them by
     * those keys, not by the parameter names.
     */
    public static void openGame(final Context context, final int apiType, final String bid, final String identifier, final String path) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("stage", apiType);
        intent.putExtra("bid", bid);
        intent.putExtra("series", identifier);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    public static void openLogout(final Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        context.startActivity(intent);
    }

    public static void openLogin(final Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Three helpers reach LoginActivity and differ only in their extras: none, a "status"
     * AuthState, or a "forcedLogout" flag.
     */
    public static void openLoginWithStatus(final Context context, final LoginActivity.AuthState status) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("status", status);
        context.startActivity(intent);
    }

    public static void openLoginForced(final Context context, final boolean forcedLogout) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("forcedLogout", forcedLogout);
        context.startActivity(intent);
    }

    /**
     * The book id goes under "bid" alongside the Book object itself. The Activity-only slide
     * animation from openWordList is then applied.
     */
    public static void openNote(final Context context, final String id, final Book book) {
        Intent intent = new Intent(context, NoteActivity.class);
        intent.putExtra("bid", id);
        intent.putExtra("book", book);
        context.startActivity(intent);

        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.step_back);
        }
    }

    public static void openProfile(final Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        context.startActivity(intent);
    }

    public static void openPurchase(final Context context) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        context.startActivity(intent);
    }

    /**
     * path is stored under "series" and base under "baseDir".
     */
    public static void openRecording(final Context context, final String bid, final String path, final String base) {
        Intent intent = new Intent(context, RecordingActivity.class);
        intent.putExtra("bid", bid);
        intent.putExtra("series", path);
        intent.putExtra("baseDir", base);
        context.startActivity(intent);
    }

    public static void openRedeem(final Context context) {
        Intent intent = new Intent(context, RedeemActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shows the redeem-success screen with a fixed Product built in memory, without any redeem
     * request. Its activated and expired times hold the same epoch-millisecond value, and it is
     * marked not perpetual.
     */
    public static void openRedeemSample(final Context context) {
        Product product = new Product();
        product.title = "Highlights";
        product.summary = "Improve your English skills by reading interesting and adventurous stories!";
        product.image = "https://cdn.booksite.example/images/COLC0004_thumbnail.png";
        product.activated_date = 1462857074000L;
        product.expired_date = 1462857074000L;
        product.is_perpetual = false;

        openRedeemSuccess(context, product);
    }

    public static void openRedeemSuccess(final Context context, final Product product) {
        Intent intent = new Intent(context, RedeemSuccessActivity.class);
        intent.putExtra("product", product);
        context.startActivity(intent);
    }

    public static void openRegister(final Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    public static void openSampleBookshelf(final Context context) {
        Intent intent = new Intent(context, SampleBookshelfActivity.class);
        context.startActivity(intent);
    }

    public static void openSearchBook(final Context context) {
        Intent intent = new Intent(context, SearchBookActivity.class);
        context.startActivity(intent);
    }

    /**
     * Takes an Activity rather than a Context because startActivityForResult is an Activity
     * method. The picked result comes back to that activity's onActivityResult with this
     * requestCode.
     */
    public static void openSearchCity(final Activity activity, final int requestCode) {
        Intent intent = new Intent(activity, SearchCityActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * initialMode travels under the key "caller".
     */
    public static void openStageChooser(final Context context, final Book book, final String initialMode) {
        Intent intent = new Intent(context, StageChooser.class);
        intent.putExtra("book", book);
        intent.putExtra("caller", initialMode);
        context.startActivity(intent);
    }
}
