/*
 * Lets the user search cities by name and returns the chosen one to the calling activity. A tap on
 * the search button or the keyboard's search action runs performSearch. It checks the input, shows
 * a loading dialog and starts an asynchronous AuthApi.findArea request. The response either fills
 * the list with a CityListAdapter or shows a "not found" toast. The adapter puts a header row
 * above the results, and tapping a row's select button calls finishWithCity, which sets RESULT_OK
 * and closes the activity.
 */
package com.belsalin.auth.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.BaseActivity;
import com.belsalin.api.AuthApi;
import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.response.CityResponse;
import com.belsalin.rest.response.dao.City;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SearchCityActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private LoadingDialog progressDialog;
    private RecyclerView cityList;
    private EditText searchInput;

    /**
     * Reacts only to the keyboard's search action; returning false for any other action lets the
     * system handle it as usual.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            handled = true;
        }
        return handled;
    }

    /**
     * The result reuses the launching Intent and adds "city_id" plus the city's province text
     * under "city_name". A null province is sent as an empty string.
     */
    private void finishWithCity(City city) {
        final Intent result = getIntent();
        final String rightProvinceName = city.province == null ? "" : city.province;
        result.putExtra("city_id", city.id);
        result.putExtra("city_name", rightProvinceName);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * A new Retrofit client and API proxy are built for every search. Both callbacks dismiss the
     * loading dialog first, so it closes whether the request succeeds or fails.
     */
    private void searchCity(final String name) {
        final Retrofit rf = ErrorAwareApiClient.createRetrofit();
        AuthApi api = rf.create(AuthApi.class);
        Call<CityResponse> search = api.findArea(name);
        search.enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A missing body or a totalCount of 0 both hide the list and show the same
                // message, which includes the searched name.
                if (response.body() == null || response.body().totalCount == 0) {
                    cityList.setVisibility(View.GONE);
                    Toast.makeText(SearchCityActivity.this,
                            getString(R.string.alert_city_not_found, name),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The adapter takes its row count from totalCount, so the list is correct only
                    // when totalCount matches the number of entries in areas.
                    cityList.setAdapter(new CityListAdapter(context, response.body()));
                    cityList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<CityResponse> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A network or parsing failure shows the same "not found" message, not a separate
                // error.
                Toast.makeText(SearchCityActivity.this,
                        getString(R.string.alert_city_not_found, name),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void performSearch() {
        final String name = searchInput.getText().toString();
        // The emptiness check runs on the untrimmed text, and only the query that is sent is
        // trimmed. For example, "  Oslo " is searched as "Oslo".
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.alert_city_name_empty, Toast.LENGTH_LONG).show();
        } else {
            // A new loading dialog is created for each search, and the callbacks dismiss whichever
            // one this field holds at that time.
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            searchCity(name.trim());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_search_city:
                performSearch();
                break;
            case R.id.auth_search_city_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen by screen size and must be set before super.onCreate and
        // setContentView to take effect: full screen on normal screens, a dialog style otherwise.
        setTheme(ScreenUtils.isNormalScreenSize(this)
                ? R.style.BaseTheme : R.style.DialogTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_city);
        // Stored so the adapter and its view holders can check the screen size later.
        context = this;
        searchInput = findViewById(R.id.auth_search_city_name);
        searchInput.setOnEditorActionListener(this::onSearchAction);

        cityList = findViewById(R.id.city_list);
        cityList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.auth_search_city).setOnClickListener(this);
        findViewById(R.id.auth_search_city_close).setOnClickListener(this);
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    /**
     * Shows a header at position 0 and then one row per city, so every city index is the adapter
     * position minus one.
     */
    private class CityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 100;
        private static final int TYPE_ITEM = 200;

        private LayoutInflater inflater;
        private Context context;
        private CityResponse response;

        public CityListAdapter(Context context, CityResponse response) {
            this.context = context;
            this.response = response;
            this.inflater = LayoutInflater.from(SearchCityActivity.this);
        }

        public City getCity(int position) {
            return response.areas.get(position);
        }

        @Override
        public int getItemCount() {
            // For example, a totalCount of 3 gives 4 rows: the header at 0 and cities at 1 to 3.
            return response.totalCount + 1; // Plus 1 for header item
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows need no binding; their visibility is set once when the holder is
            // created.
            if (holder instanceof CityViewHolder) {
                CityViewHolder viewHolder = (CityViewHolder) holder;
                City city = getCity(position - 1); // Skip header item
                viewHolder.bind(city, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View headerItem = inflater.inflate(R.layout.city_header_item, parent, false);
                return new HeaderViewHolder(headerItem);
            } else {
                View item = inflater.inflate(R.layout.city_list_item, parent, false);
                return new CityViewHolder(item);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView headerText;

            public HeaderViewHolder(View view) {
                super(view);
                headerText = view.findViewById(R.id.city_header);
                // The header text shows only on screens that are not normal size, where the
                // activity uses the dialog theme.
                headerText.setVisibility(ScreenUtils.isNormalScreenSize(context)
                        ? View.GONE : View.VISIBLE);
            }

        }

        private class CityViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public View rootView;
            public TextView provinceText;
            public View selectButton;
            public View divider;
            public City city;

            public CityViewHolder(View view) {
                super(view);
                provinceText = view.findViewById(R.id.city_list_province);
                selectButton = view.findViewById(R.id.city_list_select);
                divider = view.findViewById(R.id.city_list_list_line);
            }

            /**
             * The row's select button handles the click, and the row remembers its city so the
             * click handler can return it.
             */
            public void bind(City city, int position) {
                this.city = city;
                provinceText.setText(city.province);
                selectButton.setOnClickListener(this);
                // The divider shows only under the last row, and only on normal screens. With 4
                // items, the city at position 3 gives 3 + 1 == 4, so its divider appears.
                if (position + 1 == getItemCount()
                        && ScreenUtils.isNormalScreenSize(SearchCityActivity.this.context)) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                finishWithCity(this.city);
            }

        }
    }
}
