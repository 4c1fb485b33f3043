/*
 * Shows a pull-to-refresh list of articles downloaded from the server, and falls back to the
 * articles stored in the local database when the download fails with an IO error. Each load runs a
 * LoadArticlesTask. Its background step builds the request URL, records an expiry time in shared
 * preferences, parses the "articles" array into Article objects and saves them through the
 * application's database manager. Its UI step then installs a fresh adapter, stops the refresh
 * spinner and makes a tapped row open FragmentArticle for that article's id.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltedex.dvguide.model.Article;
import com.soltedex.dvguide.model.User;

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

public class FragmentArticleList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;
    /**
     * Replaced by a new instance after every completed load instead of being updated in place.
     */
    private ArticleAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in onCreateView before any task starts; the background task reads its database manager
     * both to save articles and to read them back on failure.
     */
    private DragonBreedApplication app;

    /**
     * Order is onAttach, onCreate, onCreateView, onActivityCreated, onStart, and onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_articles, container, false);

        // Must be assigned before the task below is started, since doInBackground dereferences it.
        app = ((DragonBreedApplication)getActivity().getApplication());

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // Enabling the layout lets the pull-down gesture reach onRefresh.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) v.findViewById(R.id.articles_list_view);

        // At the start, load articles
        new LoadArticlesTask().execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show that we are currently selected
        getActivity().setTitle(this.getResources().getString(R.string.menu_articles));
    }

    /**
     * Each pull starts a new task; the spinner shown by the gesture is stopped in onPostExecute
     * once the list is replaced.
     */
    @Override
    public void onRefresh() {
        // Refresh articles when the user pulls the view down
        new LoadArticlesTask().execute();
    }

    /**
     * Task to load all articles
     */
    public class LoadArticlesTask extends AsyncTask<String, Void, List<Article>> {
        /**
         * Captured when the task object is built on the UI thread; getContext returns null if the
         * fragment is not attached at that moment.
         */
        Context context = FragmentArticleList.this.getContext();

        @Override
        protected List<Article> doInBackground(String... params) {
            // On a JSON error this list holds only the entries parsed before the failure, and none
            // of them are saved.
            List<Article> articles = new ArrayList<>();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();
                // Query parameters are added only for a logged-in user with a non-empty id; the
                // first uses "?" and the rest "&". For example, user 7 with no Facebook id and no
                // token gets "?user_id=7&os=<platform>&vendor_id=<device id>".
                String url = Constants.BASE_URL + Constants.ALL_ARTICLES_URL;

                if (Utils.isLoggedIn()) {
                    if (!Utils.getUserId(context).isEmpty()) {
                        String userId = Utils.getUserId(context);

                        url += "?user_id=" + userId;

                        User user = Utils.getLoggedUser(context);
                        if (user != null) {
                            // An empty Facebook id means the user did not sign in that way, and
                            // the parameter is then left out.
                            if (!user.getFacebookId().isEmpty()) {
                                url += "&facebook_id=" + user.getFacebookId();
                            }
                        }

                        // And access token
                        String accessToken = Utils.getAccessToken();
                        if (!accessToken.isEmpty()) {
                            url += "&access_token=" + accessToken;
                        }

                        // We are on Android
                        url += "&os=" + Constants.PLATFORM;

                        // The per-device ANDROID_ID from secure settings is sent as vendor_id.
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        url += "&vendor_id=" + androidId;
                    }
                }

                // The expiry is written before the download is attempted. Per the catch below, a
                // NullPointerException skips only this write, including the one thrown when
                // getActivity returns null for a detached fragment.
                try {
                    Long expirationDate = Utils.getExpirationDate(url);
                    SharedPreferences sp = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    sp.edit().putLong(Constants.SP_ALL_ARTICLES_KEY, expirationDate).apply();
                } catch (NullPointerException ex) {
                    // We end here if the internet connection is down or if the connection to the URL failed
                }

                // A connection failure or an HTTP error status makes getInputStream throw
                // IOException, which leads to the database fallback below.
                URL dragonBreedAPI = new URL(url);
                urlConnection = (HttpURLConnection) dragonBreedAPI.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // readLine strips line breaks. Joining the lines without separators keeps the JSON
                // valid, because raw newlines there are only whitespace.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                // The body must be a JSON object holding an "articles" array; otherwise
                // JSONException is thrown.
                JSONObject jsonObj = new JSONObject(builder.toString());

                // Getting JSON Array node
                JSONArray jsonArray = jsonObj.getJSONArray("articles");

                // looping through All nodes
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject artcl = jsonArray.getJSONObject(i);
                    Article article = new Article();
                    // Only id and name are read. Both are required on every entry, and a missing
                    // one aborts the whole parse.
                    article.setId(artcl.getInt("id"));
                    article.setName(artcl.getString("name"));

                    articles.add(article);
                }

                // Save articles in database
                app.getMyDatabaseManager().addArticles(articles);
            } catch (IOException e) {
                // It's OK to end here if internet connection is down: the stored articles show
                articles = app.getMyDatabaseManager().getAllArticles();
            } catch (JSONException e) {
                // The list keeps the articles parsed before the error, possibly none, and the
                // stored articles are not consulted.
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection is released after success, fallback and
                // parse errors alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return articles;
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            if (getActivity() == null) return; // the screen was left before the articles arrived
            // The adapter is rebuilt from the result whether the articles came from the network,
            // the database or a partial parse.
            mAdapter = new ArticleAdapter(getActivity(),
                    R.layout.article_list_row, result);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // We are done loading the content
            mSwipeRefreshLayout.setRefreshing(false);

            // Select article on click
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The listener is reinstalled after every load and reads the item from the adapter
                // currently attached.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Get the clicked article
                    Article article = (Article) mListView.getItemAtPosition(position);

                    // Load article fragment
                    FragmentManager fm = FragmentArticleList.this.getActivity().getSupportFragmentManager();
                    // Only the article id is handed over; FragmentArticle receives it through
                    // newInstance.
                    Fragment newFragment = FragmentArticle.newInstance(article.getId());

                    // The transaction replaces whatever is in content_frame with the article
                    // screen; commit only schedules it.
                    FragmentTransaction transaction = fm.beginTransaction();

                    // Define a custom animation when changing between Fragments
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

                    // Replace the FrameLayout with new Fragment
                    transaction.replace(R.id.content_frame, newFragment);
                    transaction.addToBackStack(null); // Home button navigates back
                    transaction.commit();
                }
            });

            super.onPostExecute(result);
        }
    }
}
