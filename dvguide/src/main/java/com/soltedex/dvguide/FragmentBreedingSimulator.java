/*
 * Lets the user pick two parent dragons from the local database and shows the offspring that a
 * remote breeding endpoint returns for that pair. In onCreateView, the two spinners are filled
 * from the database and the starting parents come from the fragment arguments. Each parent
 * selection that gets through the spinner listeners starts a GetBreedingTask. That task reads
 * mLeftDragon and mRightDragon, fetches and parses JSON off the main thread, and hands the parsed
 * list to onPostExecute, which fills the results ListView. Two toggles save their state to
 * SharedPreferences, and tapping a result opens FragmentDragon.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soltedex.dvguide.db.DatabaseManager;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;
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

public class FragmentBreedingSimulator extends Fragment {

	/**
	 * These are the current parents, which GetBreedingTask reads when it runs. They stay null
	 * until they are loaded from the database or chosen in a spinner.
	 */
	private Dragon mLeftDragon;
	private Dragon mRightDragon;
	private ListView mListView;
	private BreedingSimulatorResultAdapter mAdapter;
	/**
	 * This is static and is reassigned on every onCreateView. GetBreedingTask uses it to reach the
	 * database manager.
	 */
	private static DragonBreedApplication mApp;
	private Spinner mSpinnerLeft;
	private Spinner mSpinnerRight;
	private ToggleButton mToggleUpgradedTime;
	private ToggleButton mToggleMyDragons;

	/**
	 * This is the menu entry point: both ids are 1 and menu is true. The right spinner's first
	 * automatic selection is therefore ignored, and nothing is fetched until the user picks a
	 * dragon.
	 */
	public static final FragmentBreedingSimulator newInstance(){
		FragmentBreedingSimulator fragment = new FragmentBreedingSimulator();
		Bundle bdl = new Bundle(3);
		bdl.putInt("fstId", 1);
		bdl.putInt("sndId", 1);
		bdl.putBoolean("menu", true);
		fragment.setArguments(bdl);
		return fragment;
	}
	
	/**
	 * With menu false, the right spinner's very first selection event starts a fetch. The results
	 * for fstId and sndId therefore load as soon as the screen appears.
	 */
	public static final FragmentBreedingSimulator newInstance(final int fstId, final int sndId){
		FragmentBreedingSimulator fragment = new FragmentBreedingSimulator();
		Bundle bdl = new Bundle(3);
		bdl.putInt("fstId", fstId);
		bdl.putInt("sndId", sndId);
		bdl.putBoolean("menu", false);
		fragment.setArguments(bdl);
		return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_breeding_simulator, container, false);
		
		mToggleUpgradedTime = (ToggleButton) v.findViewById(R.id.toggle_upgraded_time);
		mToggleMyDragons = (ToggleButton) v.findViewById(R.id.toggle_my_dragons);
		
		final SharedPreferences prefs = getActivity().getSharedPreferences(
			      Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
		// The toggle is restored (default false) before its listener is attached, so restoring it
		// does not write the value back. A later change only redraws the existing result rows and
		// does not start a new fetch.
		boolean checked = prefs.getBoolean(Constants.SP_UPGRADED_TIME_KEY, false);
		mToggleUpgradedTime.setChecked(checked);
		mToggleUpgradedTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			        boolean isChecked) {
				prefs.edit().putBoolean(Constants.SP_UPGRADED_TIME_KEY, isChecked).apply();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

		}); 
		
		mApp = (DragonBreedApplication) getActivity().getApplication();

		// An id of -1 means no preselected parent. If the id is -1 or there is no database
		// manager, that dragon stays null.
		int leftId = getArguments().getInt("fstId");
		int rightId = getArguments().getInt("sndId");
		final boolean menu = getArguments().getBoolean("menu");
		
		DatabaseManager dbManager = mApp.getMyDatabaseManager();
		if (leftId != -1) {
			if (dbManager != null) {
				mLeftDragon = dbManager.getDragon(leftId);
			}
		}

		if (rightId != -1) {
			if (dbManager != null) {
				mRightDragon = dbManager.getDragon(rightId);
			}
		}
		
		mSpinnerLeft = (Spinner) v.findViewById(R.id.spinner1);
		mSpinnerRight = (Spinner) v.findViewById(R.id.spinner2);
		
		// One list backs both spinners, and both selection listeners index into it by position.
		final List<Dragon> dragonList = mApp.getMyDatabaseManager().getAllDragons();
		final BreedingSimulatorAdapter myLeftSpinnerArrayAdapter = new BreedingSimulatorAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				dragonList, true);

		mSpinnerLeft.setAdapter(myLeftSpinnerArrayAdapter);
		// getPosition finds the loaded dragon in the adapter so the spinner starts on it.
		int position = myLeftSpinnerArrayAdapter.getPosition(mLeftDragon);
		mSpinnerLeft.setSelection(position);

		final BreedingSimulatorAdapter myRightSpinnerArrayAdapter = new BreedingSimulatorAdapter(
				getActivity(), R.layout.breeding_simulator_right_row,
				dragonList, false);
		
		mSpinnerRight.setAdapter(myRightSpinnerArrayAdapter);
		position = myRightSpinnerArrayAdapter.getPosition(mRightDragon);
		mSpinnerRight.setSelection(position);
		
		// Switching this toggle refills both spinners with either getDragons(true) or every
		// dragon, then moves both back to the first item.
		mToggleMyDragons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean(Constants.SP_MY_DRAGONS_KEY, isChecked).apply();
				
				List<Dragon> myDragonList;
				if (isChecked) {
					myDragonList = mApp.getMyDatabaseManager().getDragons(isChecked);
				}
				else {
					myDragonList = mApp.getMyDatabaseManager().getAllDragons();
				}
				myLeftSpinnerArrayAdapter.clear();
				myLeftSpinnerArrayAdapter.addAll(myDragonList);
				myLeftSpinnerArrayAdapter.notifyDataSetChanged();
				
				myRightSpinnerArrayAdapter.clear();
				myRightSpinnerArrayAdapter.addAll(myDragonList);
				myRightSpinnerArrayAdapter.notifyDataSetChanged();
				
				mSpinnerLeft.setSelection(0);
				mSpinnerRight.setSelection(0);
				
			}
		});
		
		mSpinnerLeft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The first onItemSelected callback, which the spinner fires once its adapter is laid
			// out, is skipped. For example, the initial callback sees count 0 and is ignored, then
			// count becomes 1; the user's next pick sees 1 and starts a fetch.
			int count = 0;
		
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (count >= 1) {
					mLeftDragon = dragonList.get(position);
					new GetBreedingTask().execute();
				}
				count++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			
			}

		});
		
		mSpinnerRight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			int count = 0;
		
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The !menu condition lets the initial callback through when the fragment was
				// opened for a given pair.
				if (count >= 1 || !menu) {
					mRightDragon = dragonList.get(position);
					new GetBreedingTask().execute();
				}
				count++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			
			}

		});

		// No adapter is set here; each finished GetBreedingTask sets one.
		mListView = (ListView) v.findViewById(R.id.results_list);
		
		return v;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getResources().getString(R.string.menu_breeding_simulator));
	}

	/**
	 * The task takes no parameters and reads the parent fields when it runs. context is captured
	 * when the task is constructed.
	 */
	public class GetBreedingTask extends AsyncTask<String, Void, List<Dragon>> {
		Context context = getContext();

		@Override
		protected List<Dragon> doInBackground(String... params) {
			List<Dragon> dragons = new ArrayList<Dragon>();
			HttpURLConnection urlConnection = null;
			try {
				// If either parent is null, no request is made and an empty list is returned,
				// which the results list then shows as empty.
				if (mLeftDragon != null && mRightDragon != null)
				{
					StringBuilder builder = new StringBuilder();
					String strUrl = "https://api.service.example/resources/Dragons/Breeding?parent1=" + mLeftDragon.getId() + "&parent2=" + mRightDragon.getId();
					// User parameters are added only for a logged-in user with a non-empty user
					// id. Facebook id and access token are each added only if non-empty; os and
					// vendor_id are always added in this branch.
					if(Utils.isLoggedIn())
					{
						if(!Utils.getUserId(context).isEmpty()){
							String userId = Utils.getUserId(context);
							strUrl = strUrl + "&user_id=" + userId;
							User user = Utils.getLoggedUser(context);
							if (user != null) {
								if (!user.getFacebookId().isEmpty()) {
									strUrl = strUrl + "&facebook_id=" + user.getFacebookId();
								}
							}
							String accessToken = Utils.getAccessToken();
							if (!accessToken.isEmpty()){
								strUrl = strUrl + "&access_token=" + accessToken;
							}
							strUrl = strUrl + "&os=Android";
							String vid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
							strUrl = strUrl + "&vendor_id=" + vid;
						}
					}
					URL url = new URL(strUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					
					String line;
					// Lines are joined without separators, so the parser receives the body as one
					// string.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					String result = builder.toString();
					JSONObject jsonObj = new JSONObject(result);
					// The body must be an object with a "dragons" array. Any missing key or wrong
					// type throws JSONException, which turns the whole result into null.
					JSONArray jsonArray = jsonObj.getJSONArray("dragons");
					int len = jsonArray.length();
					
					for (int i = 0; i < len; i++) {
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
						// elements
						ArrayList<Element> dragonElements = new ArrayList<>();
						// Each Element gets only its id from elementIds. The full list goes to the
						// database manager's setElements before it is returned.
						for (int k = 0; k < numElements; k++) {
							Element ele = new Element();
							ele.setId(elementIds.getInt(k));
							dragonElements.add(ele);
						}
						dragon.setElements(dragonElements);
						dragons.add(dragon);					
					}
					mApp.getMyDatabaseManager().setElements(dragons);
					
				}
			} catch (IOException e) {
				dragons = null; // no result, rather than an empty or partial one
			} catch (JSONException e) {
				// JSON errors are handled like network errors, returning null rather than a
				// partial list.
				dragons = null;
			} finally {
				// This runs on every path, so the connection is released even after a failure.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return dragons;
		}

		@Override
		protected void onPostExecute(List<Dragon> result) {
			// A null result means the request or parsing failed. It shows a toast and leaves the
			// current results in place, unlike an empty list.
			if (result == null) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "The breeding result could not be loaded.", Toast.LENGTH_LONG).show();
				return;
			}
			
			if(getActivity() != null)
				mAdapter = new BreedingSimulatorResultAdapter(getActivity(), R.layout.breeding_simulator_result_row, result);
			
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					  	// The tapped item is read back from the list as a Dragon. Its id opens
					  	// FragmentDragon in content_frame. The back-stack entry makes Back return
					  	// here, and the last two animations play on that return.
					  	Dragon drag = (Dragon) mListView.getItemAtPosition(position);
					    FragmentManager fm = getActivity().getSupportFragmentManager();
						Fragment newFragment = FragmentDragon.newInstance(drag.getId());
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
				                R.anim.slide_in_right, R.anim.slide_out_left);
						transaction.replace(R.id.content_frame, newFragment);
						transaction.addToBackStack(null);
						transaction.commit();
				  }
				});
			super.onPostExecute(result);
		}
	}

}
