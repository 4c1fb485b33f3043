/*
 * Shows a list of dragons (featured, all, or those of one element), chosen by the arguments that
 * newInstance packs into a Bundle. onCreateView copies those arguments into fields and compares
 * the current time with an expiry time stored in shared preferences under the list's own key. If
 * that time has passed it starts GetDragonsTask, which downloads the JSON list, writes it to the
 * local database and records a new expiry. Otherwise it reads the list straight from the database.
 * A pull-to-refresh gesture runs the same task again, and the task's onPostExecute puts its result
 * into a new adapter.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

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

/**
 * FragmentDragonList can be a list of featured, all dragons or dragons of an element
 */
public class FragmentDragonList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreateView; GetDragonsTask uses it from the background thread to reach the database
     * manager.
     */
    private DragonBreedApplication app;
    public static final String FEATURED = "featured";
    public static final String SHARED_PREFERENCES_KEY = "shared_preferences_key";
    public static final String URL = "url";
    public static final String ELEMENT = "element";
    public static final String ELEMENT_NAME = "element_name";
    private boolean featured = false;

    private DragonAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Preference key that holds this list's expiry time in milliseconds; each element list has its
     * own key.
     */
    private String spKey;
    private String jsonUrl;
    /**
     * Zero means no element filter, which is the value for the featured and all-dragons lists.
     */
    private int elementId;
    private String elementName;

    public FragmentDragonList() {
        // Required empty public constructor
    }

    /**
     * Passes a null name, so an element list made this way sets no title from a name.
     */
    public static final FragmentDragonList newInstance(int fragmentDragonListType, Integer elementId) {
        return newInstance(fragmentDragonListType, elementId, null);
    }

    /**
     * For an unrecognised type nothing is put, so the fragment gets an empty Bundle and
     * onCreateView reads the Bundle defaults.
     */
    public static final FragmentDragonList newInstance(int fragmentDragonListType, Integer elementId, String elementName) {
        FragmentDragonList fragment = new FragmentDragonList();
        Bundle bdl = new Bundle(4);
        switch (fragmentDragonListType) {
            case Constants.MENU_FEATURED_DRAGONS:
                bdl.putBoolean(FEATURED, true);
                bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_FEATURED_KEY);
                bdl.putString(URL, "https://api.example/resources/Dragons/Featured");
                bdl.putInt(ELEMENT, 0);
                break;
            case Constants.MENU_ALL_DRAGONS:
                bdl.putBoolean(FEATURED, false);
                bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_ALL_DRAGONS_KEY);
                bdl.putString(URL, "https://api.example/resources/Dragons");
                bdl.putInt(ELEMENT, 0);
                break;
            case Constants.MENU_ELEMENT_DRAGONS:
                bdl.putBoolean(FEATURED, false);
                // elementId is unboxed by putInt, so it must be non-null for this type; id 5 gives
                // the key SP_ELEMENTS_KEY followed by "5".
                bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_ELEMENTS_KEY + elementId);
                bdl.putString(URL, "https://api.example/resources/Elements/" + elementId + "/Dragons");
                bdl.putInt(ELEMENT, elementId);
                bdl.putString(ELEMENT_NAME, elementName);
                break;
            default: break;
        }
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dragons, container, false);

        // Fetched before any database call below.
        app = (DragonBreedApplication) getActivity().getApplication();

        // The arguments are copied into fields because the background task reads jsonUrl, spKey
        // and featured from them.
        if (getArguments() != null) {
            featured = getArguments().getBoolean(FEATURED);
            spKey = getArguments().getString(SHARED_PREFERENCES_KEY);
            jsonUrl = getArguments().getString(URL);
            elementId = getArguments().getInt(ELEMENT);
            elementName = getArguments().getString(ELEMENT_NAME);
        }

        // Initialize swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) v.findViewById(R.id.dragons_list_view);

        if (elementName != null && !elementName.isEmpty()) {
            getActivity().setTitle(elementName);
        }

        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        // The default 0 makes a list that has never been downloaded count as expired, because any
        // current time is greater than 0.
        Long expireDate = prefs.getLong(spKey, 0);
        Long currentTime = System.currentTimeMillis();

        if (currentTime > expireDate) {
            // On this path the ListView has no adapter until the task's onPostExecute runs.
            new GetDragonsTask().execute();
        } else {
            List<Dragon> list;
            if (featured) {
                list = app.getMyDatabaseManager().getFeaturedDragons();
            } else {
                // Non-featured lists with element 0 load every dragon; any other id loads only
                // that element's dragons.
                if (elementId == 0) {
                    list = app.getMyDatabaseManager().getAllDragons();
                } else {
                    list = app.getMyDatabaseManager().getDragons(elementId);
                }
            }
            mAdapter = new DragonAdapter(getActivity(), R.layout.dragon_list_row, list);

            mListView.setAdapter(mAdapter);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is picked in this order: element name, then featured, then all dragons, so an
        // element list without a name shows the all-dragons title.
        if (elementName != null && !elementName.isEmpty()) {
            getActivity().setTitle(elementName);
        } else if (getArguments().getBoolean(FEATURED) == true) {
            getActivity().setTitle(getResources().getString(R.string.menu_featured));
        } else {
            getActivity().setTitle(getResources().getString(R.string.menu_all_dragons));
        }
    }


    /**
     * Downloads the list, stores it in the database and shows it. On an IO or JSON error the list
     * returned holds only the dragons parsed before the failure, possibly none, and nothing is
     * written to the database, nor is an expiry recorded, so the next opening downloads again.
     */
    public class GetDragonsTask extends AsyncTask<String, Void, List<Dragon> > {

        /**
         * Joins every response line into one string, so line breaks are dropped before JSON
         * parsing. Each dragon object must carry every key read below, because a missing key
         * throws JSONException and ends the loop.
         */
        @Override
        protected List<Dragon> doInBackground(String... params) {
            List<Dragon> dragons = new ArrayList<Dragon>();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();

                URL uri = new URL(jsonUrl);
                urlConnection = (HttpURLConnection) uri.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                JSONObject jsonObj = new JSONObject(builder.toString());

                JSONArray jsonArray = jsonObj.getJSONArray("dragons");
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject drag = jsonArray.getJSONObject(i);
                    Dragon dragon = new Dragon();
                    dragon.setId(drag.getInt("id"));
                    dragon.setFeatured(drag.getBoolean("featured"));
                    dragon.setFeaturedDate(drag.getString("featuredDate"));
                    dragon.setLimited(drag.getBoolean("limited"));
                    dragon.setExpired(drag.getBoolean("expired"));
                    dragon.setName(drag.getString("name"));
                    dragon.setIconUrl(drag.getString("iconUrl"));
                    dragon.setEggUrl(drag.getString("eggUrl"));
                    dragon.setIncubationTime(drag.getInt("incubationTime"));

                    JSONArray elementIds = drag.getJSONArray("elementIds");
                    int numElements = elementIds.length();
                    ArrayList<Element> dragonElements = new ArrayList<Element>();

                    // Each Element built here carries only its id.
                    for (int j = 0; j < numElements; j++) {
                        Element ele = new Element();
                        ele.setId(elementIds.getInt(j));
                        dragonElements.add(ele);
                    }
                    dragon.setElements(dragonElements);
                    dragons.add(dragon);
                }

                // Featured dragons go to their own store, and setElements then links every
                // downloaded dragon to its element ids.
                if (featured) {
                    app.getMyDatabaseManager().addFeaturedDragons(dragons);
                } else {
                    app.getMyDatabaseManager().addDragons(dragons);
                }
                app.getMyDatabaseManager().setElements(dragons);

                // The expiry is recorded only once the list is stored.
                try {
                    Long expirationDate = Utils.getExpirationDate(jsonUrl);
                    SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    // A full download sets the same expiry on every element list, so element lists
                    // read the database filled by this download until that time.
                    if (spKey.equals(Constants.SP_ALL_DRAGONS_KEY)) {
                        List<Element> elements = app.getMyDatabaseManager().getAllElements();
                        for (Element element : elements) {
                            String key = Constants.SP_ELEMENTS_KEY + element.getId();
                            prefs.edit().putLong(key, expirationDate).apply();
                        }
                    }
                    // A NullPointerException here only skips recording the expiry.
                    prefs.edit().putLong(spKey, expirationDate).apply();
                } catch (NullPointerException e) {
                }

            } catch (IOException e) {
                // Log exception
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on both success and failure, so the connection is closed even when parsing
                // throws.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return dragons;
        }

        @Override
        protected void onPostExecute(List<Dragon> result) {
            if (getActivity() == null) return; // the screen was left before the list arrived
            // A new adapter is built for every result rather than updating the old one.
            mAdapter = new DragonAdapter(getActivity(), R.layout.dragon_list_row, result);

            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // After refreshing, change it back.
            mSwipeRefreshLayout.setRefreshing(false);

            super.onPostExecute(result);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh ignores the stored expiry and always downloads; on success the task records a
        // new expiry.
        new GetDragonsTask().execute();
    }
}
