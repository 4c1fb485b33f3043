/*
 * Shows a full-screen splash, then decides whether data must be fetched before moving on to
 * MainActivity. populated() asks the application's database manager for both tables. When both
 * hold rows, a Handler opens MainActivity after a fixed delay. Otherwise PopulateDBTask downloads
 * the element list and then the dragon list off the main thread, parses each JSON body into model
 * objects, stores them and saves cache expiry times in SharedPreferences. onPostExecute runs back
 * on the main thread, checks the database again, shows a Toast if it is still empty, and opens
 * MainActivity in either case.
 */
package com.soltedex.dvguide;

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
 * Splash screen. If the database has no dragons or no elements, it first loads elements and
 * dragons from the server and then opens MainActivity. Otherwise it opens MainActivity after
 * SPLASH_DELAY.
 */
public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds, as postDelayed takes it, so a populated database still shows the
	 * splash for three seconds.
	 */
	private static int SPLASH_DELAY = 3000;
	DragonBreedApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DragonBreedApplication) getApplication();

		// Window features must be requested before setContentView, which is why this comes before
		// the layout is set; the flag also hides the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);    

		setContentView(R.layout.activity_splash);

		// An empty dragon or element table triggers downloading. If either is not stored, the
		// download runs again on the next launch.
		if (!populated()) {
			// This is the first run. Populate the DB.
			new PopulateDBTask().execute();
		}
		else {
			/* New Handler to start the Menu-Activity 
			* and close this Splash-Screen after some seconds.*/
			         
			new Handler().postDelayed(new Runnable(){
							            
				@Override
				public void run() {
					/* Create an Intent that will start the Menu-Activity. */
					Intent mainIntent = new Intent(SplashActivity.this,MainActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					// Finishing the splash removes it from the back stack, so pressing Back in
					// MainActivity does not return here.
					SplashActivity.this.finish();
				}		             
			}, SPLASH_DELAY);   
		}
	}

	/** Whether the database holds dragons and elements. */
	private boolean populated() {
		// Both lists are loaded in full just to test for emptiness, each through the application's
		// shared database manager.
		return !app.getMyDatabaseManager().getAllDragons().isEmpty() && !app.getMyDatabaseManager().getAllElements().isEmpty();
	}

	// Allows the application to start while background stuff is happening
	public class PopulateDBTask extends AsyncTask<String, Void, List<Dragon>> {

		@Override
		protected List<Dragon> doInBackground(String... params) {

			// One connection variable serves both downloads; each finally block disconnects
			// whichever connection it last held.
			HttpURLConnection urlConnection = null;

			// ELEMENTS
			List<Element> elements = new ArrayList<Element>();
			try {
			    StringBuilder builder = new StringBuilder();
			    String endpoint = "https://guide-server.example/resources/Elements";
				try {
					// The elements expiry is saved before the elements are fetched, so it is
					// written even when the download below fails. A NullPointerException, for
					// example from unboxing a null Long for putLong, only skips the save.
					Long expirationDate = Utils.getExpirationDate(endpoint);
					SharedPreferences prefs = getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
					prefs.edit().putLong(Constants.SP_ALL_ELEMENTS_KEY, expirationDate).apply();
				}
				catch (NullPointerException npe) {}

				URL url = new URL(endpoint);
				urlConnection = (HttpURLConnection) url.openConnection();
			    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			    String line = null;
			    // readLine strips line breaks, which is harmless because JSON ignores whitespace
			    // between tokens.
			    while((line = reader.readLine()) != null){
			        builder.append(line);
			    }

		      JSONObject jsonObj = new JSONObject(builder.toString());
		      // Expects an object like {"elements": [{"id": 1, "name": ..., "iconUrl": ...}]}; a
		      // missing key throws JSONException, which skips the rest of this section, and the
		      // dragons download still runs.
		      JSONArray jsonArray = jsonObj.getJSONArray("elements");
		      int length = jsonArray.length();

		      for (int i = 0; i < length; i++) {
		    	  JSONObject elmnt = jsonArray.getJSONObject(i);
			      Element element = new Element();
			      element.setId(elmnt.getInt("id"));
			      element.setName(elmnt.getString("name"));
			      element.setIconUrl(elmnt.getString("iconUrl"));

			      elements.add(element);
			  }

		      // Elements are stored in one call, and only after every entry has parsed, so one
		      // malformed entry leaves none of them saved.
		      app.getMyDatabaseManager().addElements(elements);
		    }
			catch (IOException e) {

			}
			catch (JSONException jsone) {

			}
			finally {
			
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			
			// DRAGONS
			List<Dragon> dragons = new ArrayList<Dragon>();
			try {
			    StringBuilder builder = new StringBuilder();
			    String endpoint = "https://guide-server.example/resources/Dragons";
				URL url = new URL(endpoint);
				urlConnection = (HttpURLConnection) url.openConnection();

			    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			    String line = null;
			    while((line = reader.readLine()) != null){
			        builder.append(line);
			    }
			    JSONObject jsonObj = new JSONObject(builder.toString());
			    JSONArray jsonArray = jsonObj.getJSONArray("dragons");
			    int length = jsonArray.length();
			    for (int j = 0; j < length; j++) {
						JSONObject drag = jsonArray.getJSONObject(j);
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
				      ArrayList<Element> eles = new ArrayList<Element>();
				      for (int i = 0; i < numElements; i++) {
					      Element ele = new Element();
					      // These Element objects carry only an id; their name and icon are not
					      // filled here.
					      ele.setId(elementIds.getInt(i));
					      eles.add(ele);
					  }
				      dragon.setElements(eles);

					  // The dragon-element links are written for each dragon as it is parsed,
					  // before the dragons themselves are added in one call after the loop.
					  app.getMyDatabaseManager().addElementDragons(dragon, eles);

					  dragons.add(dragon);
			    }

			    app.getMyDatabaseManager().addDragons(dragons);
				// The lists' expiry is recorded only once the dragons are stored.
				try {
					Long expirationDate = Utils.getExpirationDate(endpoint);
					SharedPreferences prefs = getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
					prefs.edit().putLong(Constants.SP_ALL_DRAGONS_KEY, expirationDate).apply();
					prefs.edit().putLong(Constants.SP_FEATURED_KEY, expirationDate).apply();
				}
				catch (NullPointerException npe) {}
			}
			catch (IOException e) {

			}
			catch (JSONException jsone) {

			}
			finally {
			
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			// onPostExecute judges success by querying the database again, not from this list,
			// which is empty or partial after a failure.
			return dragons;
		}

		@Override
		protected void onPostExecute(List<Dragon> result) {
			super.onPostExecute(result);

			// MainActivity starts whatever the download outcome was; a failed one is told, and retried
			// at the next launch.
			if (!populated())
				Toast.makeText(getApplicationContext(), "The dragons could not be downloaded.", Toast.LENGTH_LONG).show();
			Intent mainIntent = new Intent(SplashActivity.this,MainActivity.class);
			SplashActivity.this.startActivity(mainIntent);
			SplashActivity.this.finish();
		}

	}
}
