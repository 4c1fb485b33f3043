/*
 * Shows the splash screen, then opens MainActivity. If the local database lacks dragons or
 * elements, PopulateDBTask first downloads the element list and then the dragon list. It stores
 * each list in the database and stores the cache expiry of its URL in shared preferences.
 * Otherwise the splash simply stays for SPLASH_DELAY. Whether or not the download succeeds, the
 * activity goes on to MainActivity and finishes, and a failed download is shown as a toast.
 */
package com.soltedex.dragoncity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;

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

public class SplashActivity extends Activity {

    /**
     * Set in onCreate before populated or the task reads it.
     */
    DragonCityApplication app;

    /**
     * In milliseconds; used only when the database is already filled, since the download path
     * moves on as soon as the task ends.
     */
    private static int SPLASH_DELAY = 3000; //3 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DragonCityApplication) getApplication();

        // Window features must be requested before setContentView, so the window is set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Remove notification bar

        setContentView(R.layout.activity_splash);

        // Downloads while no dragons or no elements are stored
        if (!populated()) {
            new PopulateDBTask().execute();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Start your app main activity
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(i);

                    // close this activity
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // finish removes the splash from the task, so Back from the main screen does
                    // not return to it.
                    finish();
                }
            }, SPLASH_DELAY);
        }
    }

    /** Whether the database holds dragons and elements. */
    private boolean populated() {
        // Both lists must be non-empty; a database holding only elements is downloaded again.
        return !app.getMyDatabaseManager().getAllDragons().isEmpty() && !app.getMyDatabaseManager().getAllElements().isEmpty();
    }

    public class PopulateDBTask extends AsyncTask<String, Void, List<Dragon>> {
        @Override
        protected List<Dragon> doInBackground(String... params) {
            List<Element> elements = new ArrayList<>();
            HttpURLConnection urlConnection = null;
            try {
                StringBuilder builder = new StringBuilder();
                String url = "https://ws.api.example/resources/Elements";
                try {
                    // getExpirationDate returns null when its own request fails; unboxing that for
                    // putLong throws the NullPointerException caught below, and nothing is stored.
                    // The element expiry is recorded before the elements are fetched.
                    Long date = Utils.getExpirationDate(url);
                    SharedPreferences pref = SplashActivity.this.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    pref.edit().putLong(Constants.SP_ALL_ELEMENTS_KEY, date).apply();
                } catch (NullPointerException e) {

                }
                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // The whole body is joined without line breaks and parsed as an object holding an
                // "elements" array.
                JSONObject jsonObj = new JSONObject(builder.toString());
                JSONArray jsonArray = jsonObj.getJSONArray("elements");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject elmnt = jsonArray.getJSONObject(i);
                    Element element = new Element();
                    // getInt and getString throw JSONException on a missing key, which drops every
                    // element of this download, since addElements runs only after the loop.
                    element.setId(elmnt.getInt("id"));
                    element.setName(elmnt.getString("name"));
                    element.setIconUrl(elmnt.getString("iconUrl"));
                    elements.add(element);
                }
                app.getMyDatabaseManager().addElements(elements);
            } catch (IOException e) {
                // Ignored; the connection is closed in finally
            } catch (JSONException e) {
                // Ignored; the connection is closed in finally
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // Runs even when the element download failed, because it has its own try block.
            List<Dragon> dragons = new ArrayList<>();
            try {
                StringBuilder builder = new StringBuilder();
                String url = "https://ws.api.example/resources/Dragons";
                URL uri = new URL(url);
                // urlConnection is reused for the second request; the first connection was already
                // disconnected in the earlier finally.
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
                    JSONArray elementIds = drag.getJSONArray("elementIds");
                    int numElements = elementIds.length();
                    ArrayList<Element> dragonElements = new ArrayList<>();
                    for (int j = 0; j < numElements; j++) {
                        // Only the id is set: these stand for stored elements by id, not full
                        // elements.
                        Element ele = new Element();
                        ele.setId(elementIds.getInt(j));
                        dragonElements.add(ele);
                    }
                    dragon.setElements(dragonElements);
                    // The dragon-element links are written for each dragon inside the loop, while
                    // the dragons are all written together after it.
                    app.getMyDatabaseManager().addElementDragons(dragon, dragonElements);
                    dragons.add(dragon);
                }
                app.getMyDatabaseManager().addDragons(dragons);
                // the lists' expiry is recorded only once the dragons are stored
                try {
                    Long date = Utils.getExpirationDate(url);
                    SharedPreferences pref = SplashActivity.this.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                    pref.edit().putLong(Constants.SP_ALL_DRAGONS_KEY, date).apply();
                    pref.edit().putLong(Constants.SP_FEATURED_KEY, date).apply();
                } catch (NullPointerException e) {

                }
            } catch (IOException e) {
                // Ignored; the connection is closed in finally
            } catch (JSONException e) {
                // Ignored; the connection is closed in finally
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // onPostExecute checks the database rather than this list.
            return dragons;
        }

        @Override
        protected void onPostExecute(List<Dragon> result) {
            super.onPostExecute(result);
            // a failed download is told, and retried at the next start
            if (!populated())
                Toast.makeText(getApplicationContext(), "The dragons could not be downloaded.", Toast.LENGTH_LONG).show();
            // Runs after a failure too, so the app opens with whatever the database holds.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
