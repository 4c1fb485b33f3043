/*
 * Shows a list of articles fetched from the server and opens one article when its row is tapped.
 * onCreateView and each pull-to-refresh start a LoadArticlesTask. The task builds the request URL,
 * adding user and device parameters only for a logged-in user, and records a cache expiry for that
 * URL in shared preferences. It then downloads and parses the JSON and saves the articles through
 * the application's database manager. Back on the UI thread, onPostExecute swaps in a fresh
 * ArticleAdapter, stops the refresh spinner and wires row clicks to a FragmentArticle transaction.
 */
package com.soltedex.dragoncity;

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

import com.soltedex.dragoncity.model.Article;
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

public class FragmentArticleList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DragonCityApplication app;
    /**
     * Replaced by a new adapter on every completed load rather than updated in place.
     */
    private ArticleAdapter mAdapter;

    public FragmentArticleList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_articles, container, false);

        // Read here on the UI thread so the background task can use it to store the parsed
        // articles.
        app = (DragonCityApplication) getActivity().getApplication();

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) v.findViewById(R.id.articles_list_view);
        // The first load starts as soon as the view exists, and the list has no adapter until it
        // finishes.
        new LoadArticlesTask().execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(this.getResources().getString(R.string.menu_articles));
    }

    public class LoadArticlesTask extends AsyncTask<String, Void, List<Article>> {
        /**
         * Field initializers run when the task is constructed, on the UI thread in onCreateView or
         * onRefresh, so this is null if the fragment is not attached at that moment.
         */
        Context context = FragmentArticleList.this.getContext();

        @Override
        protected List<Article> doInBackground(String... params) {

            List<Article> articles = new ArrayList<>();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();
                String url = "https://api.example/resources/Articles";

                // Every later parameter starts with "&" because "?user_id=" is appended first; a
                // logged-out user requests the bare URL.
                if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
                    String userId = Utils.getUserId(context);
                    url += "?user_id=" +  userId;
                    User user = Utils.getLoggedUser(context);
                    if (user != null && !user.getFacebookId().isEmpty()) {
                        url += "&facebook_id=" + user.getFacebookId();
                    }

                    String accessToken = Utils.getAccessToken();
                    if (!accessToken.isEmpty()) {
                        url += "&access_token=" + accessToken;
                    }

                    url += "&os=Android";

                    String android_id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    url += "&vendor_id=" + android_id;
                }

                // Cache time
                try {
                    // The expiry is keyed on the full URL including user parameters and is written
                    // before the request, so it is stored even when the download below fails. A
                    // NullPointerException, for example from getActivity() once the fragment is
                    // detached, only skips this step.
                    Long expirationDate = Utils.getExpirationDate(url);
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putLong(Constants.SP_ALL_ARTICLES_KEY, expirationDate).apply();
                } catch (NullPointerException e) {

                }

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                // For a failed connection getInputStream throws IOException, which ends the task
                // with an empty list.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                JSONObject jsonObj = new JSONObject(builder.toString());
                JSONArray jsonArray = jsonObj.getJSONArray("articles");

                int length = jsonArray.length();
                // Each element needs an int "id" and a string "name". A missing one throws
                // JSONException, and the articles parsed before it are still returned but not
                // saved.
                for (int i = 0; i < length; i++) {
                    JSONObject artcl = jsonArray.getJSONObject(i);
                    Article article = new Article();
                    article.setId(artcl.getInt("id"));
                    article.setName(artcl.getString("name"));
                    articles.add(article);
                }

                // Reached only when the whole array parsed without an exception.
                app.getMyDatabaseManager().addArticles(articles);

            } catch (IOException e) {

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return articles;
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            if (getActivity() == null) return; // the screen was left before the articles arrived

            // The result is never null: a failed load passes an empty or partial list, which just
            // shows fewer rows.
            mAdapter = new ArticleAdapter(getActivity(),
                    R.layout.article_list_row, result);

            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The adapter was built from Article objects, so this cast holds for any row.
                    Article article = (Article) mListView
                            .getItemAtPosition(position);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Fragment newFragment = FragmentArticle.newInstance(article.getId());

                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.content_frame, newFragment);
                    // Adding the transaction to the back stack lets Back return to this list.
                    transaction.addToBackStack(null);

                    transaction.commit();
                }
            });
            super.onPostExecute(result);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh starts another task without cancelling a running one, and whichever finishes
        // last sets the adapter.
        new LoadArticlesTask().execute();
    }
}
