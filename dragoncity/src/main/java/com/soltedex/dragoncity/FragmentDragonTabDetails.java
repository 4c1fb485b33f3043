/*
 * Shows one dragon's image gallery and HTML description, reading the dragon from the local
 * database and refreshing it from the web service when its cached copy has expired. onCreateView
 * binds the views, and onResume repeats the check. Each either draws at once through
 * setDragonDetailsHolder or starts GetDragonDetailsTask. That task's background step fetches and
 * parses the dragon, writes it and its element and image links to the database, and records a new
 * expiry time in shared preferences. onPostExecute then makes the result the current dragon and
 * draws it. Expiry times are kept under keys of the form dragon_<id>, so each dragon's cache
 * expires on its own.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;
import com.soltedex.dragoncity.model.Image;
import com.soltedex.dragoncity.model.User;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDragonTabDetails extends Fragment {
    /**
     * Bundle key for the dragon id: newInstance writes it, and both onCreateView and onResume read
     * it back through getArguments().
     */
    private static String DRAGON_ID = "dragon_id";

    private DragonCityApplication mApp;
    private Dragon mDragon;
    private int mDragonId;
    private DragonDetailsHolder mDragonDetailsHolder;
    private SharedPreferences mPrefs;
    private ViewPager mPager;
    private PageIndicator mIndicator;

    /**
     * The id goes into the arguments bundle, which Android keeps and restores when the fragment is
     * recreated, so it does not depend on a field surviving.
     */
    public static FragmentDragonTabDetails newInstance(int dragonId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(DRAGON_ID, dragonId);

        FragmentDragonTabDetails fragment = new FragmentDragonTabDetails();
        fragment.setArguments(bdl);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mApp = (DragonCityApplication)getActivity().getApplication();
        mDragonId = getArguments().getInt(DRAGON_ID);
        mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        // A dragon that was never fetched has no stored key, so the default 0 is older than any
        // current time and the first visit fetches; for example, id 12 reads the key dragon_12.
        Long expireDate = mPrefs.getLong("dragon_"+mDragonId,0);
        Long currentTime = System.currentTimeMillis();

        mDragon = mApp.getMyDatabaseManager().getDragonDetails(mDragonId);

        // Reload when the cached details have expired or have no description
        if(currentTime > expireDate || mDragon.getDescription()==null || mDragon.getDescription().isEmpty()) {
            new GetDragonDetailsTask(mDragonId).execute();
        } else {
            setDragonDetailsHolder();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dragon_tab_details, container, false);

        mDragonDetailsHolder = new DragonDetailsHolder();
        mDragonDetailsHolder.description = (WebView) view.findViewById(R.id.description);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        mApp = (DragonCityApplication)getActivity().getApplication();
        mDragonId = getArguments().getInt(DRAGON_ID);
        mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        Long expireDate = mPrefs.getLong("dragon_"+mDragonId,0);
        Long currentTime = System.currentTimeMillis();

        mDragon = mApp.getMyDatabaseManager().getDragonDetails(mDragonId);

        // Unlike onResume, this check looks only at expiry, not at an empty description.
        if(currentTime > expireDate) {
            new GetDragonDetailsTask(mDragonId).execute();
        } else {
            setDragonDetailsHolder();
        }

        return view;
    }

    /**
     * Needs the views bound in onCreateView. It does nothing when no dragon is loaded or the
     * fragment is no longer attached, for example when a task finishes after the screen was left.
     */
    private void setDragonDetailsHolder() {
        if(mDragon != null && isAdded()) {
            ArrayList<Image> images;

            // Images come from the dragon itself when a fetch has just set them, otherwise from
            // the database rows an earlier fetch stored.
            if(mDragon.getImages() == null) {
                images = mApp.getMyDatabaseManager().getImages(mDragon);
            } else {
                images = mDragon.getImages();
            }

            if(images != null && getActivity() != null) {
                // A fresh adapter is built on each draw so the pager shows exactly this image
                // list, and the indicator is rebound to the pager that now holds it.
                FragmentGalleryAdapter adapter = new FragmentGalleryAdapter(getActivity().getSupportFragmentManager(), images);
                mPager.setAdapter(adapter);
                mIndicator.setViewPager(mPager);
                mIndicator.notifyDataSetChanged();
            }

            String description = mDragon.getDescription();

            // The asset base URL lets the relative stylesheet link detailsView.css resolve to the
            // app's bundled assets, and the description is inserted as raw HTML inside the body.
            mDragonDetailsHolder.description.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"detailsView.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + description + "</body></HTML>", "text/html", "UTF-8", null);
        }
    }

    /**
     * Keeps the description WebView found in onCreateView so that setDragonDetailsHolder can reach
     * it.
     */
    static class DragonDetailsHolder {
        WebView description;
    }

    /**
     * A non-static inner class, so it reads its fragment's mApp, mPrefs and mDragon, and mDragon
     * is replaced when it finishes.
     */
    public class GetDragonDetailsTask extends AsyncTask<String, Void, Dragon> {
        int dragonId;

        public GetDragonDetailsTask(int dragonId) {
            this.dragonId = dragonId;
        }

        @Override
        protected Dragon doInBackground(String... params) {
            Dragon dragon = new Dragon();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();
                String url = "https://ws.content-service.example/resources/Dragons/"+ dragonId;
                Context context = getContext();

                // Query parameters are added only with a context, a logged-in user and a non-empty
                // user id; user_id opens the query with ? and every later parameter starts with &,
                // so it has to stay first.
                if(context != null && Utils.isLoggedIn()){
                    String userId = Utils.getUserId(context);

                    if(userId != null && !userId.isEmpty()) {
                        url += "?user_id=" + userId;

                        User user = Utils.getLoggedUser(context);
                        if (user != null && !user.getFacebookId().isEmpty()) {
                            url += "&facebook_id=" + user.getFacebookId();
                        }

                        String accessToken = Utils.getAccessToken();
                        if (!accessToken.isEmpty()) {
                            url += "&access_token=" + accessToken;
                        }

                        url += "&os=Android";
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        url += "&vendor_id=" + androidId;
                     }
                }

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                String result = builder.toString();
                // The response must be one JSON object with id, featured, featuredDate, limited,
                // expired, name, iconUrl, eggUrl and description; a missing one throws
                // JSONException, and the stored dragon is returned instead.
                JSONObject drag = new JSONObject(result);
                dragon.setId(drag.getInt("id"));
                dragon.setFeatured(drag.getBoolean("featured"));
                dragon.setFeaturedDate(drag.getString("featuredDate"));
                dragon.setLimited(drag.getBoolean("limited"));
                dragon.setExpired(drag.getBoolean("expired"));
                dragon.setName(drag.getString("name"));
                dragon.setIconUrl(drag.getString("iconUrl"));
                dragon.setEggUrl(drag.getString("eggUrl"));
                dragon.setDescription(drag.getString("description"));

                // isNull is true for both a missing key and a JSON null, so elements and gallery
                // are optional; each element carries only its id.
                if(!drag.isNull("elementIds")){
                    JSONArray elementIds = drag.getJSONArray("elementIds");
                    int numElements = elementIds.length();
                    ArrayList<Element> dragonElements = new ArrayList<Element>();

                    for(int j = 0; j < numElements; j++) {
                        Element ele = new Element();
                        ele.setId(elementIds.getInt(j));
                        dragonElements.add(ele);
                    }

                    dragon.setElements(dragonElements);
                    // Links are written as soon as each list parses, so if the gallery then fails
                    // to parse, the element links already stored remain while the task returns the
                    // stored dragon.
                    mApp.getMyDatabaseManager().addElementDragons(dragon, dragonElements);
                }

                if(!drag.isNull("gallery")){
                    JSONArray images = drag.getJSONArray("gallery");
                    int numImages = images.length();
                    ArrayList<Image> dragonImages = new ArrayList<>();

                    for(int j = 0; j < numImages; j++) {
                        Image img = new Image();
                        img.setUrl(images.getString(j));
                        dragonImages.add(img);
                    }

                    dragon.setImages(dragonImages);
                    mApp.getMyDatabaseManager().addImagesDragons(dragon, dragonImages);
                }

                mApp.getMyDatabaseManager().updateDragon(dragon);

                // Remember until when the cached details of this dragon stay valid, once they are stored
                try {
                    Long expirationDate = Utils.getExpirationDate(url);
                    mPrefs.edit().putLong("dragon_"+dragonId, expirationDate).apply();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // On a failed request or parse no expiry is written, so the next onResume tries
                // again; mDragon may itself be null, and then nothing is drawn.
                dragon = mDragon; // the stored details stay shown
            } catch (JSONException e) {
                e.printStackTrace();
                dragon = mDragon;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return dragon;
        }

        @Override
        protected void onPostExecute(Dragon dragon) {
            // Runs on the main thread, so replacing mDragon and drawing here happen in order with
            // other UI work.
            mDragon = dragon;
            setDragonDetailsHolder();
            super.onPostExecute(dragon);
        }
    }
}
