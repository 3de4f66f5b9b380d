package com.belsalin.bookshelf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.bookshelf.navigation.NavigationView;
import com.belsalin.bookshelf.viewholders.CoverViewHolder;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.dialog.SimpleMessageDialog;
import com.belsalin.event.Flags;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.delivery.MdrDTO;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.AuthApi;
import com.belsalin.sync.word.BookApi;
import com.belsalin.view.ProfileView;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.session.UserSession;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.analysis.PageReadAnalyzer;
import com.taldaro.wrapper.Baskia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Home screen for the signed-in user's books. Grid or list layout, sort order, series and level
 * filter and deep links all meet here, and most state changes arrive as event-bus callbacks.
 */
public class BookshelfActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Class.hashCode() is fixed only for the life of the process. onAccessKeyRenewed compares
     * against it, so it must not be persisted.
     */
    public static final int REQUEST_CODE = BookshelfActivity.class.hashCode();
    private static final String OPEN_BOOK_PATH = "/open-book";

    /**
     * The level id -2 is the value updateFilterTitle treats as "no level part in the title".
     * onLogout and CategoryActivity build the same default.
     */
    private Level level = new Level(-2, "全部");

    private TextView filterText;
    private TextView sortLatestView;
    private TextView sortSeriesView;
    private TextView selectedSortView;
    private ImageButton viewTypeButton;
    private View headerView;

    private View footerView;
    private ProfileView profileView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BookshelfItemDecoration itemDecoration;
    private BookshelfAdapter adapter;

    private int rowGap;
    private ViewGroup.MarginLayoutParams recyclerLayoutParams;

    private View emptyView;
    private TextView emptyText;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private int sortOption;
    private int viewType;
    private int seriesId = Series.ID_ALL;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf);

        // make sure the user is available.
        Serializable userInfo = getIntent().getSerializableExtra("user");
        // A User passed in the intent takes priority over the stored one. The profile-image
        // handlers remove this extra so a later launch from the same intent does not reuse stale
        // data.
        if (userInfo != null && userInfo instanceof User) user = (User) userInfo;
        else user = User.get(this);
        // Return before any view setup, because the code below reads user.profile_img.
        if (user == null) {
            ActivityLauncher.openLogin(this);
            finish();
            return;
        }

        // configure a drawer layout.
        if (ScreenUtils.isNormalScreenSize(this)) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setup();
        }

        // restore view type.
        viewType = BookshelfPrefs.getViewType(this);

        // configure profile view.
        profileView = (ProfileView) findViewById(R.id.footer_profile);

        //configure view type button as a toggle button.
        viewTypeButton = (ImageButton) findViewById(R.id.header_view_type);
        // The button shows the icon of the mode it switches to, so list view shows the grid icon.
        viewTypeButton.setImageResource(isListView() ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);
        viewTypeButton.setOnClickListener(this);

        // configure series title view.
        filterText = (TextView) findViewById(R.id.header_all);
        filterText.setSelected(true);
        filterText.setOnClickListener(this);

        // configure empty view.
        emptyView = findViewById(R.id.bookshelf_empty);
        emptyText = (TextView) findViewById(R.id.bookshelf_empty_text);
        emptyText.setText(Html.fromHtml(getString(R.string.bookshelf_empty)));
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());

        footerView = findViewById(R.id.bookshelf_footer);
        // The footer and header are shown in opposite cases: the footer is hidden on normal
        // screens and the header is shown only on non-normal screens.
        footerView.setVisibility(ScreenUtils.isNormalScreenSize(this) ? View.GONE : View.VISIBLE);

        headerView = findViewById(R.id.bookshelf_header);
        headerView.setVisibility(!ScreenUtils.isNormalScreenSize(this) ? View.VISIBLE : View.GONE);

        // configure sort filter.
        sortLatestView = (TextView)findViewById(R.id.header_sort_by_latest);
        sortSeriesView = (TextView)findViewById(R.id.header_sort_by_series);
        sortLatestView.setOnClickListener(this);
        sortSeriesView.setOnClickListener(this);
        sortLatestView.setTypeface(null, Typeface.NORMAL);
        sortSeriesView.setTypeface(null, Typeface.NORMAL);
        // Start with the latest-sort view so setSortOption always has a previous view to clear.
        selectedSortView = sortLatestView;

        // configure screen.
        layoutManager = isListView() ? new LinearLayoutManager(this) : new GridLayoutManager(this, BookshelfItemDecoration.getSpanCount(this));
        itemDecoration = new BookshelfItemDecoration(this, viewType);
        adapter = new BookshelfAdapter(this, viewType);
        recyclerView = (RecyclerView) findViewById(R.id.bookshelf);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // The grid gets equal left and right margins of the row-gap dimension. The list gets none.
        rowGap = isListView() ? 0 : (int)getResources().getDimension(R.dimen.bookshelf_grid_row_gap);
        recyclerLayoutParams.setMargins(rowGap, 0, rowGap, 0);
        recyclerView.setLayoutParams(recyclerLayoutParams);

        // configure search view.
        findViewById(R.id.header_search).setOnClickListener(this);

        // More buttons
        findViewById(R.id.footer_profile).setOnClickListener(this);
        findViewById(R.id.footer_words).setOnClickListener(this);
        findViewById(R.id.footer_alert).setOnClickListener(this);
        findViewById(R.id.footer_more).setOnClickListener(this);

        Baskia.loadImage(this, profileView, user.profile_img, R.drawable.profile_placeholder);

        // load books, passing whether this is a fresh start.
        BookshelfPrefs.refreshBooks(this, savedInstanceState == null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cover size is reset when the screen goes away, so the next instance of this screen
        // starts without the old size.
        CoverViewHolder.resetCoverSize();

        if (ScreenUtils.isNormalScreenSize(this)) {
            // remove actionbar toggle.
            if (drawerLayout != null) drawerLayout.removeDrawerListener(drawerToggle);
        }
    }

    @Override protected String getScreenName() {
        return "Bookshelf";
    }

    private boolean isListView() {
        return viewType == 1;
    }

    private void updateFilterTitle(Series series, Level level) {
        // Example: series "A" with a level titled "L1" gives "A - L1". With level id -2 only "A"
        // is shown.
        if (level.id == -2) filterText.setText(getString(R.string.bookshelf_filter_series, series.title, adapter.getItemCount()));
        else filterText.setText(getString(R.string.bookshelf_filter_series, series.title + " - " + level.title, adapter.getItemCount()));
    }

    /**
     * When silent is true, an unknown book leaves the intent data in place. A later non-silent
     * call, from onBookLoaded, can then find it once the fresh list arrives.
     */
    private void handleDeepLink(boolean silent) {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null && adapter != null) {
            String path = uri.getPath();
            String bid = uri.getQueryParameter("bid");
            String stage = uri.getQueryParameter("stage");
            // The path is matched case-insensitively against "/open-book". Other paths leave the
            // intent data untouched.
            if (OPEN_BOOK_PATH.equalsIgnoreCase(path)) {
                Book book = adapter.findBookById(bid);
                if (book != null) {
                    // A book with status 4 opens the stage chooser when the stage is numeric. Any
                    // other status only gets a message.
                    if (book.status == 4) StageChooser.openStageFromString(this, stage, book);
                    else SimpleMessageDialog.SimpleMessageDialogShower.showRes(this, R.string.alert_deeplink_book_not_downloaded);
                    // The intent data is cleared once handled so the same link is not acted on
                    // again by later load or restore events.
                    intent.setData(null);
                }
                else if (!silent) {
                    SimpleMessageDialog.SimpleMessageDialogShower.showRes(this, R.string.alert_deeplink_book_not_found);
                    intent.setData(null);
                }
            }
        }
    }

    private void setSortOption(int option) {
        // The adapter re-sort, the scroll to top and the saved preference happen only on a real
        // change. The highlight below is always refreshed.
        if (sortOption != option) { // force to sort-out only if the chosen option is different.
            adapter.applySort(option);
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            BookshelfPrefs.setSortOption(this, option);
        }
        sortOption = option;
        selectedSortView.setSelected(false);
        selectedSortView.setTypeface(null, Typeface.NORMAL);
        // Options 1 and 2 both highlight the latest-sort view. For any other value the previously
        // selected view is re-highlighted, because selectedSortView is not reassigned.
        switch (option) {
            case 1:
            case 2: selectedSortView = sortLatestView; break;
            case 3: selectedSortView = sortSeriesView; break;
        }
        selectedSortView.setSelected(true);
        selectedSortView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * A fresh layout manager is built because switching between list and grid needs a different
     * manager type. The margins are changed on the shared params object, so setLayoutParams is
     * called again to apply them.
     */
    private void applyViewType(int viewType) {
        this.viewType = viewType;
        layoutManager = isListView() ? new LinearLayoutManager(this) : new GridLayoutManager(this, BookshelfItemDecoration.getSpanCount(this));
        rowGap = isListView() ? 0 : (int)getResources().getDimension(R.dimen.bookshelf_grid_row_gap);
        recyclerLayoutParams.setMargins(rowGap, 0, rowGap, 0);
        adapter.setViewType(this.viewType);
        itemDecoration.setViewType(this.viewType);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutParams(recyclerLayoutParams);
        BookshelfPrefs.setViewType(this, this.viewType);
    }

    private void toggleViewType() {
        // decide a target view type.
        viewType = isListView() ? 2 : 1;

        // configure view type button.
        viewTypeButton.setImageResource(isListView() ? R.drawable.ic_menu_grid: R.drawable.ic_menu_list);

        applyViewType(viewType);
    }

    /*
    The behavior of 'onClick' events.
    1. View type button : toggle between list and grid.
    2. Sort filter : select the item on sort-by-latest and sort-by-series.
    3. Search button : go to search view.
    4. Series filter : select series filter.
    5. Profile button : go to profile.
    6. Alert button: go to notification list.
    7. More button : go to options menu.
    */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_view_type: toggleViewType(); break;
            case R.id.header_sort_by_latest: setSortOption(2); break;
            case R.id.header_sort_by_series: setSortOption(3); break;
            case R.id.header_all: {
                if (ScreenUtils.isNormalScreenSize(this)) {
                    ActivityLauncher.openCategory(this, adapter.getSeriesList(), adapter.getBooksBySeries(), seriesId, level);
                }
                else {
                    SeriesPopupWindow popupWindow = new SeriesPopupWindow(this, adapter.getSeriesList(), adapter.getBooksBySeries(), seriesId, level);
                    popupWindow.showAsDropDown(v);
                }
                break;
            }
            case R.id.header_search: {
                ActivityLauncher.openSearchBook(this);
                break;
            }
            case R.id.footer_profile: ActivityLauncher.openProfile(this); break;
            case R.id.footer_words: {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openWordList(this);
                }
                else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_dictionary_require_network);
                }
                break;
            }
            case R.id.footer_alert: {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openAlarm(this);
                }
                else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_notifications_require_network);
                }
                break;
            }
            case R.id.footer_more: {
                new MoreOptionsPopupWindow(this, v).show();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only when no drawer is open does it finish the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    /*
    Behavior for 'onBookLoaded' event.
    1. Handles to show or hide empty-view widget based on the book count.
    2. Applies bookshelf adapter with the new books.
    3. Caches response values.
    4. Handles deep-link if needed.
    */
    @Subscribe public void onBookLoaded(BookDTO.List event) {
        if (event.success) {
            // The empty view is decided from the count received, before the books are refreshed
            // from the store.
            emptyView.setVisibility(event.response.books.size() == 0 ? View.VISIBLE : View.GONE);

            // refresh books
            event.response.books = BookListUtils.refreshBooksFromStore(this, event.response.books, true);
            event.response.expires = BookListUtils.refreshBooks(this, event.response.expires);

            adapter.setBooks(event.response.books, event.response.expires);
            adapter.notifyDataSetChanged();
            updateFilterTitle(adapter.getSeries(seriesId), level);
            Book.cache(this, event.response.books, false);
            Book.cache(this, event.response.expires, true);
            // The fetched time is written only after both caches succeed in this method.
            BookshelfPrefs.setTimestamp(this, new Date().getTime()); // finally, updates the fetched-time.
            // This call is non-silent, so a link that still matches no book now shows the
            // not-found message.
            handleDeepLink(false);
        }
        else {
            // On failure the books already shown are kept. The empty view appears only if the
            // adapter has nothing.
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /*
    Behavior for 'onBookRestored' event.
    1. Restores sort options.
    2. Restores series filter.
    3. Restores view type.
    4. Applies bookshelf adapter with restored books.
    5. Handles deep-link if needed.
    6. Finally, fetches the book list to refresh book data.
    */
    @Subscribe public void onBookRestored(LibraryModels.LibraryState event) {
        if (event.complete) {
            // update selection state.
            viewType      = event.count;
            sortOption    = event.position;
            seriesId      = event.page;
            level         = event.level;

            // apply restored data.
            adapter.restoreState(event);
            updateFilterTitle(adapter.getSeries(seriesId), event.level);
            setSortOption(sortOption);

            // handle deep-link.
            handleDeepLink(true);
        }

        // refetch when requested or when the restored data is older than three minutes.
        if (event.enabled || (System.currentTimeMillis() - event.timestamp) > 3 * 60 * 1000L) {
            BookApi.fetchBookList(this, REQUEST_CODE);
        }
    }

    /*
    Behavior for 'onBookDeleted' event.
    1. Marks the deleted book in the adapter.
    2. Requests a refresh of the book list.
    */
    @Subscribe public void onBookDeleted(LibraryModels.Label event) {
        adapter.markBookProcessing(event.text);
        BookshelfPrefs.clearTimestamp(this);
    }

    /*
    Behavior for 'onLatestUserInformation' event.
    1. Updates profile image when the latest user information call result is received.
    */
    @Subscribe public void onLatestUserInformation(AuthDTO.Userinfo event) {
        if (event.success && event.response.user != null) {
            Baskia.loadImage(this, profileView, event.response.user.profile_img, R.drawable.profile_placeholder);
        }
    }

    /*
    Behavior for 'onDownloadStatusChanged' event.
    1. Update book status.
    */
    @Subscribe public void onDownloadStatusChanged(Events.Updates.Update event) {
        adapter.refreshBookById(event.name);
        adapter.onStatusEvent(event);
    }

    /*
    Behavior for 'onDownloadProgressUpdated' event.
    1. Update progress ratio of a updated book.
    */
    @Subscribe public void onDownloadProgressUpdated(Events.Updates.Download event) {
        adapter.onDownloadEvent(event);
    }

    /*
    Behavior for 'onDownloadPrepared' event.
    1. Forwards the prepared data on the event bus.
    */
    @Subscribe public void onDownloadPrepared(Events.Updates.Installed event) {
        EventBus.post(new Events.Errors.Failure(event.data));
    }

    /*
    Behavior for 'onLastRead' event.
    1. Marks the latest time on which the book is read.
    2. Moves a read item to the top of the book list when sorted by latest.
    */
    @Subscribe public void onLastRead(LibraryModels.Progress event) {
        adapter.updateLatestTime(event.name, event.time);
        // Only the sort option 2 (latest) reorders the list. The cache is rewritten under any
        // sort.
        if (sortOption == 2) {
            adapter.moveBookToTop(event.name);
            recyclerView.scrollToPosition(0);
        }
        Book.cache(this, adapter.getAllBooks(), false);
    }

    /*
    Behavior for 'onSortOptionChange' event.
    1. Updates selected sort option.
    2. Highlights the selected sort view.
    3. Orders books by the selected option.
    */
    @Subscribe public void onSortOptionChange(LibraryModels.Index event) {
        setSortOption(event.index);
    }

    /*
    Behavior for 'onSeriesChanged' event.
    1. Selects the only books from the selected series.
    2. Updates title to show the current selected series.
    3. Applies adapter with the selected series.
    */
    @Subscribe public void onSeriesChanged(LibraryModels.SeriesLevel event) {
        seriesId = event.series.id;
        level    = event.level;
        adapter.applySeries(seriesId, level);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        updateFilterTitle(event.series, event.level);

        // cache the selected series and level.
        BookshelfPrefs.setSeries(this, event.series.id);
        BookshelfPrefs.setLevel(this, event.level);
    }

    /*
    Behavior for 'onViewOptionChange' event.
    1. Chooses a proper layout manager based on the chosen view type.
    2. Updates the current view type.
    */
    @Subscribe public void onViewOptionChange(LibraryModels.Position event) {
        applyViewType(event.index);
    }

    /*
    Behavior for 'onDrawerClose' event.
    1. Closes a drawer if it is opened.
    */
    @Subscribe public void onDrawerClose(LibraryModels.Placeholder event) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /*
    Behavior for 'onProfileImageUpdated' event.
    1. Updates profile image.
    */
    @Subscribe public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated event) {
        if (event.success) {
            Baskia.loadImage(this, profileView, event.response.profile_url, R.drawable.profile_placeholder);
            // clear the user information from intent data.
            getIntent().removeExtra("user");
        }
    }

    /*
    Behavior for 'onProfileImageDeleted' event.
    1. Updates profile image to remove the exist one.
    */
    @Subscribe public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted event) {
        if (event.success) {
            profileView.setImageResource(R.drawable.profile_placeholder);
            // clear the user information from intent data.
            getIntent().removeExtra("user");
        }
    }

    /*
    Behavior for 'onLogout' event.
    1. Clears all user information.
    2. Terminates the current screen.
    */
    @Subscribe public void onLogout(Flags event) {
        // Sent while the session still holds the access key that the server is to drop.
        AuthApi.logout(this);
        UserSession.clear(this);
        User.clear(this);
        Book.clear(this);
        // The stored filter is reset to the same defaults the fields start with, so the next user
        // does not inherit it.
        BookshelfPrefs.setSeries(this, Series.ID_ALL);
        BookshelfPrefs.setLevel(this, new Level(-2, "全部"));
        // The screen is finished before the login screen is opened, so back from login does not
        // return here.
        finish();

        if (event.allowed) ActivityLauncher.openLoginForced(this, event.complete);
    }

    /*
    Behavior for 'onAccessKeyRenewed' event.
    1. If failed to refresh token, turns to login screen.
    2. if succeeded, fetch book list again.
    */
    @Subscribe public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed event) {
        // Only a failed renewal for this screen's own request code ends the session. Every other
        // case reloads the books.
        if (event.requestCode == REQUEST_CODE && !event.success) EventBus.post(new Flags(true, true));
        else BookshelfPrefs.refreshBooks(this, true);
    }

    /*
    Behavior for 'onMdrStageComplete' event.
    1. Update latest stage when a stage has been completed.
    */
    @Subscribe public void onMdrStageComplete(MdrDTO.StageComplete event) {
        // Only stages 2 and 3 are reported to the page-read analyzer.
        if (event.success && (event.stage == 2 || event.stage == 3)) {
            PageReadAnalyzer.reportElapsed(this, event.stage, event.bid, user.id);
        }

        if (event.success) {
            ArrayList<Book> books = adapter.getAllBooks();
            // Without a loaded list there is nothing to update in place, so the list is flagged
            // for a refresh instead.
            if (books != null && books.size() > 0) {
                adapter.setBookFlag(event.bid, event.stage);
                Book.cache(this, books, false);
            }
            else {
                BookshelfPrefs.clearTimestamp(this); // mark the book list for refresh.
            }
        }
    }
}
