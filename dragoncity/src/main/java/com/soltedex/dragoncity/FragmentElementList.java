/*
 * Shows the list of elements, first from the local database, and refreshes it on a swipe by
 * downloading the element list from the backend in an AsyncTask. A successful download is parsed,
 * stored through DatabaseManager.addElements, which ranks the elements in download order, and then
 * shown. A failed download falls back to the stored elements. Tapping an element, before or after
 * a refresh, replaces the content frame with FragmentDragonList for that element's dragons and
 * keeps the element list on the back stack.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltedex.dragoncity.model.Element;
import com.soltedex.dragoncity.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentElementList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;
    private ElementAdapter mAdapter;
    private DragonCityApplication app;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_elements, container, false);

        app = (DragonCityApplication) getActivity().getApplication();
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // This fragment is its own refresh listener, so each pull calls onRefresh and starts a new
        // download.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) v.findViewById(R.id.elements_list_view);
        // The first contents are read from the database on the main thread: getAllElements gives
        // each element's dragon count in the order of the last stored download, or an empty list
        // if nothing was stored yet.
        mAdapter = new ElementAdapter(getActivity(), R.layout.element_list_row, app.getMyDatabaseManager().getAllElements());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's Element, so the id and name passed on
                // are those of the tapped row.
                Element e = (Element) mListView.getItemAtPosition(position);
                Fragment newContent = FragmentDragonList.newInstance(Constants.MENU_ELEMENT_DRAGONS, e.getId(), e.getName());

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                ft.replace(R.id.content_frame, newContent);
                // addToBackStack lets Back undo the replace and return to this list.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again when this list comes back from the back
        // stack.
        getActivity().setTitle(getResources().getString(R.string.menu_elements));
    }

    @Override
    public void onRefresh() {
        // Each swipe starts a separate task. Nothing cancels or merges them, so overlapping swipes
        // each reload and each reset the adapter.
        new LoadElementsTask().execute();
    }

    /**
     * Fetches and parses elements off the main thread. It never returns null: a failed request
     * gives the stored elements.
     */
    public class LoadElementsTask extends AsyncTask<String, Void, List<Element>> {
        /**
         * Evaluated when the task is created on the main thread, so doInBackground uses the
         * context the fragment had at swipe time.
         */
        Context context = getContext();

        @Override
        protected List<Element> doInBackground(String... params) {
            List<Element> all = new ArrayList<>();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();
                String urlString = "https://ws.api.example/resources/Elements";

                // Identifying parameters are added only for a logged-in user with a stored backend
                // id; otherwise the plain URL is requested. The query then takes the form
                // ?user_id=…&facebook_id=…&access_token=…&os=Android&vendor_id=…, and the Facebook
                // id and the token are skipped when empty.
                if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
                    String userId = Utils.getUserId(context);
                    urlString += "?user_id=" + userId;

                    User user = Utils.getLoggedUser(context);

                    if (user != null) {
                        if (!user.getFacebookId().isEmpty()) {
                            urlString += "&facebook_id=" + user.getFacebookId();
                        }
                    }

                    String accessToken = Utils.getAccessToken();
                    if (!accessToken.isEmpty()) {
                        urlString += "&access_token=" + accessToken;
                    }

                    urlString += "&os=Android";

                    String vendor_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    urlString += "&vendor_id=" + vendor_id;
                }

                try {
                    // getExpirationDate sends a separate HEAD request to the same URL and returns
                    // its Expires time, which is stored under SP_ALL_ELEMENTS_KEY. When that
                    // request fails it returns null, and unboxing null for putLong throws
                    // NullPointerException. The catch lets the download go on, as it also does
                    // when getActivity() is null.
                    Long expDate = Utils.getExpirationDate(urlString);

                    SharedPreferences sp = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    sp.edit().putLong(Constants.SP_ALL_ELEMENTS_KEY, expDate).apply();

                } catch (NullPointerException e) {}

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream throws IOException on a connection failure or an HTTP error
                // status, which sends control to the stored-elements fallback.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                JSONObject jsonObj = new JSONObject(builder.toString());
                // The body must be an object with an "elements" array, and each entry needs id,
                // name and iconUrl; a missing key raises JSONException.
                JSONArray jsonArray = jsonObj.getJSONArray("elements");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject elmnt = jsonArray.getJSONObject(i);

                    Element element = new Element();

                    element.setId(elmnt.getInt("id"));
                    element.setName(elmnt.getString("name"));
                    element.setIconUrl(elmnt.getString("iconUrl"));

                    all.add(element);
                }

                // Elements are saved only when the whole array parsed. On a JSONException the
                // database is left untouched, and the stored elements are returned and shown.
                app.getMyDatabaseManager().addElements(all);
            } catch (IOException e) {
                // This also covers a malformed URL. The list returned is then whatever the
                // database holds, which may be empty.
                all = app.getMyDatabaseManager().getAllElements();
            } catch (JSONException e) {
                e.printStackTrace();
                all = app.getMyDatabaseManager().getAllElements();
            } finally {
                // Runs on every path, releasing the connection after the body is read or the
                // request fails.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return all;
        }

        @Override
        protected void onPostExecute(List<Element> result) {
            if (getActivity() == null) return; // the screen was left before the elements arrived
            // The new adapter replaces the database-backed one, so the list shows exactly the
            // fetched result, or the stored one after a failed request.
            mAdapter = new ElementAdapter(getActivity(), R.layout.element_list_row, result);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Stops the spinner that the swipe started. This happens on success and on failure
            // alike, because doInBackground always returns a list.
            mSwipeRefreshLayout.setRefreshing(false);

            // The tap handler is set again, with the same navigation as in onCreateView.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Element e = (Element) mListView.getItemAtPosition(position);

                    Fragment newContent = FragmentDragonList.newInstance(Constants.MENU_ELEMENT_DRAGONS, e.getId(), e.getName());

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.content_frame, newContent);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            super.onPostExecute(result);
        }
    }
}
