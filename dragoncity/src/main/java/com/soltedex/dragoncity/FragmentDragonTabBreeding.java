/*
 * Shows a dragon's breeding information as HTML in a WebView tab. onCreateView reads the dragon id
 * from the arguments and starts GetDragonBreedingTask. The task builds the breeding URL, adds user
 * identity parameters when the user is logged in, and records an expiry under "dragon_breed_" plus
 * the id. It then downloads the JSON, copies its breedingInfo into the dragon stored in the
 * database and saves that dragon back. If the download or parse fails, the stored dragon is used
 * instead. onPostExecute keeps the result in mDragon and calls setDragonBreedingHolder to render
 * it.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDragonTabBreeding extends Fragment {

	private DragonCityApplication mApp;
	
	private SharedPreferences mPrefs;
	
	/**
	 * Holds the WebView found once in onCreateView so setDragonBreedingHolder can reach it later.
	 */
	private DragonBreedingHolder mDragonBreedingHolder;
	
	private int mDragonId;
	
	/**
	 * Set only in onPostExecute; null until the first task finishes.
	 */
	private Dragon mDragon;
	
	/**
	 * Argument key written by newInstance and read in onCreateView.
	 */
	private static String DRAGON_ID = "dragon_id";

	private static class DragonBreedingHolder {
		WebView breedingInfo;
	}
	
	public static FragmentDragonTabBreeding newInstance(int dragonId) {
		Bundle bdl = new Bundle(1);
		bdl.putInt(DRAGON_ID, dragonId);
		FragmentDragonTabBreeding fragment = new FragmentDragonTabBreeding();
		fragment.setArguments(bdl);
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dragon_tab_breeding, container, false);
		
		mDragonBreedingHolder = new DragonBreedingHolder();
		mDragonBreedingHolder.breedingInfo = (WebView) view.findViewById(R.id.breeding_info);
		
		mApp = ((DragonCityApplication) getActivity().getApplication());
		
	    mDragonId = getArguments().getInt(DRAGON_ID);

        
        // Assigned before the task starts because doInBackground writes the expiry through it.
        mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, getActivity().MODE_PRIVATE);
        
        // One download per view creation; the tab has no refresh gesture.
        new GetDragonBreedingTask(mDragonId).execute();
     
        return view;
	}
	
	 /**
     * Load the dragon's breeding info as HTML into the web view.
     */
    private void setDragonBreedingHolder() {
    	// The task can finish after the fragment has been removed, and then nothing is rendered.
    	if (!isAdded()) {
    		return;
    	}
    	
    	if (mDragon != null && mDragonBreedingHolder != null && mDragonBreedingHolder.breedingInfo != null) {
    		
    		String breedingInfo = mDragon.getBreedingInfo();
    		
    		// The asset base URL makes the relative detailsView.css link resolve to the app's
    		// assets. The breeding text is inserted as raw HTML; a null value becomes the text
    		// "null".
    		mDragonBreedingHolder.breedingInfo.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"detailsView.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + breedingInfo + "</body></HTML>", "text/html", "UTF-8", null);
    	}
    	
    	return;
    }
    
    /**
     * Takes its dragon id through the constructor and ignores the execute params.
     */
    public class GetDragonBreedingTask extends AsyncTask<String, Void, Dragon> {
 
    	int dragonId;
    	/**
    	 * The field initializer runs when the task is constructed on the UI thread, so the context
    	 * is captured before the background work starts.
    	 */
    	Context context = getContext();
    	
    	public GetDragonBreedingTask(int dragonId) {
    		this.dragonId = dragonId;
    	}
    	
    	@Override
        protected Dragon doInBackground(String... params) {
    		
        	// Every return path below replaces this placeholder, either with the parsed and
        	// updated dragon or with the stored one.
        	Dragon dragon = new Dragon();
        	HttpURLConnection urlConnection = null;
        	
        	try {
        		
                StringBuilder builder = new StringBuilder();

                // For dragon 12 the path ends in /Dragons/12/Breeding.
                String url = "https://ws.api.example/resources/Dragons/" + dragonId + "/Breeding";
                
                // logged-in users send their identity along with the request
                if (Utils.isLoggedIn()) {
                    // The query starts with "?user_id" only when a user id exists, so every later
                    // parameter uses "&".
                    if (!Utils.getUserId(context).isEmpty()) {
                    	String userId = Utils.getUserId(context);
                        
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
                        
                        // ANDROID_ID is the per-device identifier kept in secure settings, sent as
                        // vendor_id.
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        url += "&vendor_id=" + androidId;
                    }
                }
                
                try {
                	// The expiry is computed from the full URL, query included, and is written
                	// before the request starts, so it is recorded whether or not the download
                	// succeeds.
                	Long expirationDate = Utils.getExpirationDate(url);
                	mPrefs.edit().putLong("dragon_breed_" + dragonId, expirationDate).apply();
                	
                } catch (NullPointerException e) {
                	e.printStackTrace();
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
                JSONObject drag = new JSONObject(result);

                // Loads the stored details and replaces only breedingInfo, so the other fields
                // saved in the database are kept when the dragon is written back.
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId);
                dragon.setBreedingInfo(drag.getString("breedingInfo"));
                mApp.getMyDatabaseManager().updateDragon(dragon);
                
            } catch (IOException e) {
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId); // the stored breeding info shows
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response also falls back to the stored dragon.
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        		
            return dragon;
        }
	        
        @Override
        protected void onPostExecute(Dragon dragon) {
 
        	// Stored in the field first, because setDragonBreedingHolder reads mDragon rather than
        	// taking a parameter.
        	mDragon = dragon;
        	setDragonBreedingHolder();
        	super.onPostExecute(dragon);
        }
    }
}
