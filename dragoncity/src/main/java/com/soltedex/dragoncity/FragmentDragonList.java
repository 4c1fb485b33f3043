/*
 * Shows a swipe-refreshable list of dragons, either the featured ones, all of them or those of one
 * element. newInstance packs the list kind into the argument bundle as a flag, a preferences key,
 * an endpoint URL, an element id and an optional title. onCreateView unpacks these and compares
 * the current time with an expiry timestamp stored under that key in shared preferences. Once the
 * timestamp has passed, GetDragonsTask downloads the JSON list, writes it to the app database and
 * stores a new expiry; before that, the list is read straight from the database. A swipe refresh
 * always downloads again.
 */
package com.soltedex.dragoncity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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

public class FragmentDragonList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Gives access to the database manager; set in onCreateView and also used by GetDragonsTask on
	 * its background thread.
	 */
	private DragonCityApplication app;
	
	/**
	 * jsonUrl, spKey, elementId, elementName and featured are copied from the arguments in
	 * onCreateView, which has to run before any GetDragonsTask reads them.
	 */
	private String jsonUrl;
	private String spKey;
	private int elementId;
	private String elementName;
	private boolean featured = false;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
    private DragonAdapter mAdapter;
	
	/**
	 * Keys of the argument bundle written by newInstance and read back in onCreateView and
	 * onResume.
	 */
	public static final String FEATURED = "featured";
	public static final String URL = "url";
	public static final String SHARED_PREFERENCES_KEY = "shared_preferences_key";
	public static final String ELEMENT = "element";
	public static final String ELEMENT_NAME = "element_name";

	/**
	 * Passes a null element name, so onResume titles the screen by the featured flag instead of by
	 * an element.
	 */
	public static final FragmentDragonList newInstance(int fragmentDragonListType, Integer eleId) { 
		return newInstance(fragmentDragonListType, eleId, null);
	}
	
	/**
	 * Bundle(4) is only an initial capacity; the element case stores five values and the bundle
	 * grows to hold them. An unrecognized type matches no case and leaves the bundle empty, so
	 * every field keeps its default.
	 */
	public static final FragmentDragonList newInstance(int fragmentDragonListType, Integer eleId, String elementName) {

		FragmentDragonList fragment = new FragmentDragonList();
		Bundle bdl = new Bundle(4);
		
		switch (fragmentDragonListType) {
			// featured dragons
			case Constants.MENU_FEATURED_DRAGONS:
				bdl.putBoolean(FEATURED, true);
				bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_FEATURED_KEY);
				bdl.putString(URL, "https://ws.api.example/resources/Dragons/Featured");
				// Element id 0 marks "no particular element"; onCreateView relies on it to choose
				// between getAllDragons and getDragons.
				bdl.putInt(ELEMENT, 0);
				break;
			// all dragons
			case Constants.MENU_ALL_DRAGONS:
				bdl.putBoolean(FEATURED, false);
				bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_ALL_DRAGONS_KEY);
				bdl.putString(URL, "https://ws.api.example/resources/Dragons");
				bdl.putInt(ELEMENT, 0);
				break;
			// dragons of one element
			case Constants.MENU_ELEMENT_DRAGONS:
				bdl.putBoolean(FEATURED, false);
				// Each element gets its own preference key and so its own expiry; element 3, for
				// example, uses SP_ELEMENTS_KEY followed by "3".
				bdl.putString(SHARED_PREFERENCES_KEY, Constants.SP_ELEMENTS_KEY + eleId);
				bdl.putString(URL, "https://ws.api.example/resources/Elements/" + eleId + "/Dragons");
				bdl.putInt(ELEMENT, eleId);
				bdl.putString(ELEMENT_NAME, elementName);
				break;
		}

		fragment.setArguments(bdl);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// The view is inflated first because the refresh layout and list view are looked up inside
		// it below.
		View v = inflater.inflate(R.layout.fragment_dragons, container, false);
	
		app = (DragonCityApplication) getActivity().getApplication();

		if (getArguments() != null) {
			featured = getArguments().getBoolean(FEATURED);
			spKey = getArguments().getString(SHARED_PREFERENCES_KEY);
			jsonUrl = getArguments().getString(URL);
			elementId = getArguments().getInt(ELEMENT);
			elementName = getArguments().getString(ELEMENT_NAME);
		}
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        
		mSwipeRefreshLayout.setEnabled(true);
		// Routes the swipe gesture to onRefresh on this fragment.
		mSwipeRefreshLayout.setOnRefreshListener(this);
		
	    mListView = (ListView) v.findViewById(R.id.dragons_list_view);
	    
	    // Title is set here and again in onResume, so it is right both on first display and after
	    // returning to the screen.
	    if (elementName != null && !elementName.isEmpty()) {
			getActivity().setTitle(elementName);
		}
	    
        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, getActivity().MODE_PRIVATE);
        // With no stored value the expiry defaults to 0, and any real clock time is greater, so
        // the first visit always downloads.
        Long expireDate = prefs.getLong(spKey, 0);
        Long currentTime = System.currentTimeMillis();
        List<Dragon> list;
        
        // download again once the cached list has expired, otherwise read it from the database
        if (currentTime > expireDate) {
        	// No adapter is set on this path until the task finishes, so the list stays empty
        	// while the download runs.
        	new GetDragonsTask().execute();
        	
        } else {
			
        	// The featured flag is checked first; otherwise element id 0 selects every dragon and
        	// any other id filters by that element.
        	if (featured) {
        		list = app.getMyDatabaseManager().getFeaturedDragons();
        		
        	} else {
				if (elementId == 0) {
					list = app.getMyDatabaseManager().getAllDragons();
					
				} else {
					list = app.getMyDatabaseManager().getDragons(elementId);
				}
			}
        	
        	// Both paths end in a fresh DragonAdapter over the dragon_list_row layout.
        	mAdapter = new DragonAdapter(getActivity(), R.layout.dragon_list_row, list);
        	mListView.setAdapter(mAdapter);
        }
        
		return v;
	}
	
	/**
	 * The title is chosen again on every resume: the element name if one was given, else the
	 * featured or all-dragons menu string.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (elementName != null && !elementName.isEmpty()) {
			getActivity().setTitle(elementName);
		
		} else {
			if (getArguments().getBoolean(FEATURED)) {
				getActivity().setTitle(this.getResources().getString(R.string.menu_featured));
	
			} else {
				getActivity().setTitle(this.getResources().getString(R.string.menu_all_dragons));
			}
		}
	}

	/**
	 * Ignores the expiry and always downloads; onPostExecute stops the refresh spinner.
	 */
	@Override
	public void onRefresh() {
		new GetDragonsTask().execute();
	}
	
	/**
	 * The params are unused; the task works from the outer fragment's fields. It returns a list
	 * even on failure: after an IOException or JSONException it holds whatever dragons were parsed
	 * before the error, possibly none, and nothing is stored.
	 */
	public class GetDragonsTask extends AsyncTask<String, Void, List<Dragon>> {

        @Override
        protected List<Dragon> doInBackground(String... params) {
            
        	List<Dragon> dragons = new ArrayList<Dragon>();
        	HttpURLConnection urlConnection = null;
        	
        	try {
                // The whole response body is joined line by line; readLine drops the line breaks,
                // which JSON does not need.
                StringBuilder json = new StringBuilder();
                
                URL url = new URL(jsonUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                
                JSONObject jsonObj = new JSONObject(json.toString());
                // The body must be an object with a "dragons" array; a missing key throws
                // JSONException and ends the parse.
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
                    
                    // Only element ids come from the response; the Element objects carry nothing
                    // else here.
                    JSONArray elementIds = drag.getJSONArray("elementIds");
                    int numElements = elementIds.length();
                    ArrayList<Element> dragonElements = new ArrayList<Element>();
                    
                    for (int j = 0; j < numElements; j++) {
                    	Element ele = new Element();
						ele.setId(elementIds.getInt(j));
						dragonElements.add(ele);
					}
                    
                    dragon.setElements(dragonElements);
                        
                    dragons.add(dragon);
                }
                
                // Featured and non-featured lists go through separate store calls.
                if (featured) {
                	app.getMyDatabaseManager().addFeaturedDragons(dragons);
                
                } else {
                	app.getMyDatabaseManager().addDragons(dragons);
                }
                
                // The element links are written after the dragons themselves are stored.
                app.getMyDatabaseManager().setElements(dragons);

                // the expiry is recorded only once the list is stored
                try {
                	// If getActivity() returns null because the fragment was detached, the
                	// NullPointerException is swallowed and no expiry is written, so the next
                	// visit downloads again.
                	Long expirationDate = Utils.getExpirationDate(jsonUrl);
                	SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, getActivity().MODE_PRIVATE);
                	
                	// the full list also refreshes every element list
                	if (spKey.equals(Constants.SP_ALL_DRAGONS_KEY)) {
                		// Every element key gets the same expiry as the full list, so element
                		// lists are read from the database until then.
                		List<Element> elements = app.getMyDatabaseManager().getAllElements();
                		for (Element element : elements) {
                			String key = Constants.SP_ELEMENTS_KEY + element.getId();
                			prefs.edit().putLong(key, expirationDate).apply();
						}
                	}
                	// The list's own key is written last.
                	prefs.edit().putLong(spKey, expirationDate).apply();
                	
				} catch (NullPointerException e) {}
                
            } catch (IOException e) {
                e.printStackTrace();
            
            } catch (JSONException e) {
                e.printStackTrace();
			
            } finally {
                if (urlConnection != null) {
                    // The connection is released on success and on failure alike.
                    urlConnection.disconnect();
                }    
            }	
        		
            // Returned to onPostExecute on the UI thread.
            return dragons;
        }
	        
        @Override
        protected void onPostExecute(List<Dragon> result) {
        	if (getActivity() == null) return; // the screen was left before the list arrived
        	// A new adapter replaces the old one on each load rather than updating it in place.
        	mAdapter = new DragonAdapter(getActivity(), R.layout.dragon_list_row, result);
        	mListView.setAdapter(mAdapter);
        	mAdapter.notifyDataSetChanged();
        	// Stops the spinner started by a swipe; this is harmless when the load came from
        	// onCreateView.
        	mSwipeRefreshLayout.setRefreshing(false);
        	super.onPostExecute(result);
        }
    }
}
