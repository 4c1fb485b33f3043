/*
 * Loads one article in the background and shows it once the request returns. newInstance stores
 * the id in the arguments, and onCreateView reads it back and starts LoadArticleTask. The task's
 * onPostExecute sets the title and loads the HTML into mContent. It also saves the name in mName
 * so onResume can restore the title when the fragment becomes visible again.
 */
package com.soltedex.dragoncity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one article from the backend: its content in a WebView, its name as the title.
 */
public class FragmentArticle extends Fragment {

    /**
     * Key under which newInstance stores the id and onCreateView reads it back.
     */
    private static String ARTICLE_ID = "article_id";

    private WebView mContent;
    private String mName;

    /**
     * Create the fragment through this method: onCreateView reads the id from the arguments bundle
     * set here.
     */
    public static FragmentArticle newInstance(int articleId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(ARTICLE_ID, articleId);
        FragmentArticle fragment = new FragmentArticle();
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        mContent = (WebView) view.findViewById(R.id.article);
        // A new request starts each time the view is created, so a fragment returning from the
        // back stack loads the article again.
        new LoadArticleTask(getArguments().getInt(ARTICLE_ID)).execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mName stays null until the first load finishes, so a resume before that leaves the title
        // unchanged.
        if (mName != null) {
            getActivity().setTitle(mName);
        }
    }

    public class LoadArticleTask extends AsyncTask<String, Void, JSONObject> {
        int articleId;

        public LoadArticleTask(int articleId) {
            this.articleId = articleId;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(Constants.BASE_URL + Constants.ALL_ARTICLES_URL + "/" + articleId);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Lines are joined without separators, which is enough for parsing a single JSON
                // object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return new JSONObject(builder.toString());
            } catch (IOException e) {
                // A network failure returns null, and onPostExecute then leaves the page empty.
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The connection is closed in finally, whether the read succeeded, failed or the
                // JSON was invalid.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject article) {
            // The result can arrive after the fragment has been detached, when getActivity would
            // be null, so it is dropped then.
            if (article == null || !isAdded()) {
                return;
            }
            mName = article.optString("name");
            getActivity().setTitle(mName);
            // A missing name or content becomes an empty string through optString. The content is
            // loaded as UTF-8 HTML with no base URL.
            mContent.loadDataWithBaseURL(null, article.optString("content"), "text/html", "UTF-8", null);
        }
    }
}
