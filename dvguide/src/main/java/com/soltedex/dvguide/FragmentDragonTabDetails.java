/*
 * Shows one dragon's details, preferring the copy in the local database and fetching from the
 * server when that copy is stale or incomplete. Staleness comes from an expiry time kept in shared
 * preferences under "dragon_" plus the id; onCreateView and onResume both compare it with the
 * current time and either fill the views at once or start GetDragonDetailsTask. The task parses
 * the JSON response in the background, writes elements, images and the dragon to the database,
 * records a new expiry, and hands the dragon to onPostExecute, which stores it in mDragon and
 * fills the views through setDragonDetailsHolder. The level slider and a swipe refresh both read
 * mDragon; mIsLoading stops a swipe from starting a second task while one is running.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;
import com.soltedex.dvguide.model.Image;
import com.soltedex.dvguide.model.User;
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

/**
 * The fragment is its own swipe-refresh and slider listener, so both gestures work on the shared
 * mDragon and view holder.
 */
public class FragmentDragonTabDetails extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Bundle key written by newInstance and read back in onCreateView and onResume.
	 */
	private static String DRAGON_ID = "dragon_id";

	private int mDragonId;
	private DragonBreedApplication mApp;
	private ViewPager mPager;
	private PageIndicator mIndicator;

	private Dragon mDragon;

	private SharedPreferences mPrefs;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set true when the task's background work begins and cleared in onPostExecute; onRefresh
	 * skips starting a task while it is true.
	 */
	private boolean mIsLoading = false;

	/**
	 * Created in onCreateView before its load check runs, because setDragonDetailsHolder and
	 * onProgressChanged write straight into these views.
	 */
	private DragonDetailsHolder mDragonDetailsHolder;

	public static FragmentDragonTabDetails newInstance(int dragonId) {

		Bundle bdl = new Bundle(1);
		bdl.putInt(DRAGON_ID, dragonId);

		FragmentDragonTabDetails f = new FragmentDragonTabDetails();
		f.setArguments(bdl);

		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Repeats the staleness check from onCreateView, so a cache that expired while the screen was
	 * paused is refetched when it returns.
	 */
	public void onResume() {
		super.onResume();
		mApp = (DragonBreedApplication) getActivity().getApplication();
		mDragonId = getArguments().getInt(DRAGON_ID);

		mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME,
				Context.MODE_PRIVATE);

		// A dragon that was never fetched has no stored key and gets 0, so the current time is
		// always later and the fetch runs.
		Long expireDate = mPrefs.getLong("dragon_" + mDragonId, 0);
		Long currentTime = System.currentTimeMillis();

		mDragon = mApp.getMyDatabaseManager().getDragonDetails(mDragonId);

		// Either condition is enough: a fresh expiry with, say, a null description still fetches,
		// because missingDetails returns true.
		if (currentTime > expireDate || missingDetails(mDragon)) {
			new GetDragonDetailsTask(mDragonId).execute();
		} else {
			setDragonDetailsHolder();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_dragon_tab_details,
				container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// Must exist before the check below, since the else branch fills it straight away.
		mDragonDetailsHolder = new DragonDetailsHolder();

		mDragonDetailsHolder.levelAvailable = (TextView) view
				.findViewById(R.id.level_available);
		mDragonDetailsHolder.buyingPrice = (TextView) view
				.findViewById(R.id.buying_price);
		mDragonDetailsHolder.buyingPricePedestal = (TextView) view
				.findViewById(R.id.buying_pedestal);
		mDragonDetailsHolder.sellingPrice = (TextView) view
				.findViewById(R.id.selling_price);
		mDragonDetailsHolder.breedingTimeFull = (TextView) view
				.findViewById(R.id.breeding_time_full);
		mDragonDetailsHolder.breedingTime20 = (TextView) view
				.findViewById(R.id.breeding_time_20);
		mDragonDetailsHolder.experience = (TextView) view
				.findViewById(R.id.experience);

		mDragonDetailsHolder.earningRate = (TextView) view
				.findViewById(R.id.earning_rate);
		mDragonDetailsHolder.earningRateBar = (SeekBar) view
				.findViewById(R.id.earning_rate_bar);
		// Besides user drags, this listener also runs when setDragonDetailsHolder calls
		// setProgress and the value changes, so the initial text may be written twice.
		mDragonDetailsHolder.earningRateBar.setOnSeekBarChangeListener(this);

		mDragonDetailsHolder.description = (TextView) view
				.findViewById(R.id.description);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		mApp = (DragonBreedApplication) getActivity().getApplication();
		mDragonId = getArguments().getInt(DRAGON_ID);

		mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME,
				Context.MODE_PRIVATE);

		Long expireDate = mPrefs.getLong("dragon_" + mDragonId, 0);
		Long currentTime = System.currentTimeMillis();

		// May be null when the dragon is not stored; missingDetails then reports it as missing and
		// a fetch starts.
		mDragon = mApp.getMyDatabaseManager().getDragonDetails(mDragonId);

		if (currentTime > expireDate || missingDetails(mDragon)) {
			new GetDragonDetailsTask(mDragonId).execute();
		} else {
			setDragonDetailsHolder();
		}


		return view;
	}

	@Override
	public void onRefresh() {
		if (!mIsLoading) {
			new GetDragonDetailsTask(mDragonId).execute();
		}
	}

	/**
	 * True when the dragon is null or any required detail is null. For the buying price and the
	 * earning rates, either the coin or the gem form is enough; the pedestal price and the images
	 * are not checked. Example: a dragon with a gem price, a null coin price and every other field
	 * set gives false.
	 */
	private boolean missingDetails(Dragon dragon) {
		return !(dragon != null
				&& dragon.getLevelAvailable() != null
				&& (dragon.getBuyingPriceDC() != null || dragon
						.getBuyingPriceGems() != null)
				&& dragon.getSellingPrice() != null
				&& dragon.getExperience() != null
				&& dragon.getDescription() != null
				&& (dragon.getEarningRates() != null || dragon
						.getEarningRatesGems() != null));
	}
	
	/**
	 * Does nothing when mDragon is null or the fragment is not attached, since getString needs an
	 * attached fragment. A null field leaves its view with the text it already had.
	 */
	private void setDragonDetailsHolder() {
		if (mDragon != null && isAdded()) {

			if (mDragon.getLevelAvailable() != null) {
				mDragonDetailsHolder.levelAvailable
						.setText(getString(R.string.level, mDragon.getLevelAvailable()));
			}

			// A coin price wins over a gem price, and only the coin branch sets a drawable. "%,d"
			// groups digits in the default locale, so 12500 shows as "12,500" in English.
			if (mDragon.getBuyingPriceDC() != null) {
				SpannableString text = new SpannableString(
						String.format("%,d", mDragon.getBuyingPriceDC()));
				mDragonDetailsHolder.buyingPrice.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.coin, 0, 0, 0);
				mDragonDetailsHolder.buyingPrice.setText(text);
			} else if (mDragon.getBuyingPriceGems() != null) {
				SpannableString text = new SpannableString(
						String.format("%,d", mDragon.getBuyingPriceGems()));
				mDragonDetailsHolder.buyingPrice.setText(text);
			}

			if (mDragon.getBuyingPricePedestal() != null) {
				SpannableString text = new SpannableString(
						String.format("%,d", mDragon.getBuyingPricePedestal()));
				mDragonDetailsHolder.buyingPricePedestal.setText(text);
			}

			if (mDragon.getSellingPrice() != null) {
				SpannableString text = new SpannableString(
						String.format("%,d", mDragon.getSellingPrice()));
				mDragonDetailsHolder.sellingPrice.setText(text);
			}

			mDragonDetailsHolder.breedingTimeFull.setText(
					mDragon.getFormattedIncubationTime(false));

			mDragonDetailsHolder.breedingTime20.setText(
					mDragon.getFormattedIncubationTime(true));

			if (mDragon.getExperience() != null) {
				SpannableString text = new SpannableString(String.format("%,d",
						mDragon.getExperience()));
				mDragonDetailsHolder.experience.setText(text);
			}

			// The bar's maximum is length minus one, so each position indexes the array directly,
			// and the shown level is the index plus one. The starting position is the last index,
			// capped at 9: 15 rates give position 9 and "at level 10", while 3 rates give position
			// 2 and "at level 3".
			if (mDragon.getEarningRates() != null
					&& mDragon.getEarningRates().length != 0) {

				mDragonDetailsHolder.earningRateBar.setMax(mDragon.getEarningRates().length - 1);
				int progress = Math.min(mDragon.getEarningRates().length - 1, 9);
				mDragonDetailsHolder.earningRateBar.setProgress(progress);

				SpannableString text;
				if (mDragon.getEarningRates().length == 1) {
					text = new SpannableString(String.format("%,d", mDragon.getEarningRates()[0]) + "/min" + " at level 1");
				} else {
					text = new SpannableString(String.format("%,d", mDragon.getEarningRates()[progress]) + "/min" + " at level " + (progress + 1));
				}
				
				mDragonDetailsHolder.earningRate.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.coin, 0, 0, 0);
				mDragonDetailsHolder.earningRate.setText(text);

			} else if (mDragon.getEarningRatesGems() != null
					&& mDragon.getEarningRatesGems().length != 0) {
				
				mDragonDetailsHolder.earningRateBar.setMax(mDragon.getEarningRatesGems().length - 1);
				int progress = Math.min(mDragon.getEarningRatesGems().length - 1, 9);
				mDragonDetailsHolder.earningRateBar.setProgress(progress);
				
				// Gem rates are strings and are shown as they are, without the "/min" suffix, next
				// to the gem drawable.
				SpannableString text = new SpannableString(
						mDragon.getEarningRatesGems()[progress] + " at level " + (progress + 1));
				
				mDragonDetailsHolder.earningRate.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.gem, 0, 0, 0);
				mDragonDetailsHolder.earningRate.setText(text);
			}

			mDragonDetailsHolder.description.setText(mDragon.getDescription());

			ArrayList<Image> images;

			// A freshly fetched dragon carries its gallery; a dragon read from the database has
			// none, so its images are loaded separately.
			if (mDragon.getImages() == null) {
				images = mApp.getMyDatabaseManager().getImages(mDragon);
			} else {
				images = mDragon.getImages();
			}

			// The indicator is bound to the pager after the adapter is set, and
			// notifyDataSetChanged redraws its dots for the new page count.
			if (images != null && getActivity() != null) {

				Log.d("DragonTabDetails", "Gallery");

				FragmentGalleryAdapter adapter = new FragmentGalleryAdapter(
						getActivity().getSupportFragmentManager(), images);

				mPager.setAdapter(adapter);

				mIndicator.setViewPager(mPager);
				mIndicator.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Uses the same index rule as setDragonDetailsHolder: position p shows entry p as level p + 1.
	 * A position past the array's end, or no rates at all, shows "-".
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		SpannableString text = new SpannableString("-");
				
		if (mDragon.getEarningRates() != null
				&& mDragon.getEarningRates().length != 0
				&& progress < mDragon.getEarningRates().length) {
			
			text = new SpannableString(String.format("%,d", mDragon.getEarningRates()[progress]) + "/min" + " at level " + (progress + 1));
			
		} else if (mDragon.getEarningRatesGems() != null
				&& mDragon.getEarningRatesGems().length != 0
				&& progress < mDragon.getEarningRatesGems().length) {
			
			text = new SpannableString(mDragon.getEarningRatesGems()[progress] + " at level " + (progress + 1));
		}
		
		mDragonDetailsHolder.earningRate.setText(text);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Inner task that reads and writes the fragment's fields, mDragon, mIsLoading, mPrefs and
	 * mApp, from both its background and main-thread steps.
	 */
	public class GetDragonDetailsTask extends AsyncTask<String, Void, Dragon> {

		int dragonId;
		/**
		 * Taken once, when the task object is created on the main thread, and later used in the
		 * background to build the query.
		 */
		Context context = getContext();

		public GetDragonDetailsTask(int dragonId) {
			this.dragonId = dragonId;
		}

		@Override
		protected Dragon doInBackground(String... params) {
			mIsLoading = true;

			Dragon dragon = new Dragon();

			HttpURLConnection urlConnection = null;

			try {
				StringBuilder builder = new StringBuilder();
				// Parameters are added only for a logged-in user with a non-empty id. user_id
				// opens the query with "?" and every later parameter starts with "&", so user_id
				// must stay first.
				String query = "https://api.example/resources/Dragons/" + dragonId;

				if(Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()){
					String userId = Utils.getUserId(context);
					query += "?user_id=" + userId;

					User user = Utils.getLoggedUser(context);
					if (user != null && !user.getFacebookId().isEmpty()) {
						query += "&facebook_id=" + user.getFacebookId();
					}

					String accessToken = Utils.getAccessToken();
					if (!accessToken.isEmpty()) {
						query += "&access_token=" + accessToken;
					}

					query += "&os=Android";

					String vendorId = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					query += "&vendor_id=" + vendorId;
				}

				URL url = new URL(query);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				String response = builder.toString();

				// Keys read with get* are required; if any is absent, a JSONException jumps to the
				// catch below and the stored dragon is returned instead. Keys checked with isNull
				// may be absent or JSON null.
				JSONObject drag = new JSONObject(response);
				dragon = new Dragon();
				dragon.setId(drag.getInt("id"));

				dragon.setFeatured(drag.getBoolean("featured"));
				dragon.setFeaturedDate(drag.getString("featuredDate"));
				dragon.setLimited(drag.getBoolean("limited"));
				dragon.setExpired(drag.getBoolean("expired"));

				dragon.setName(drag.getString("name"));

				dragon.setIconUrl(drag.getString("iconUrl"));
				dragon.setEggUrl(drag.getString("eggUrl"));

				dragon.setIncubationTime(drag.getInt("incubationTime"));

				dragon.setDescription(drag.getString("description"));

				dragon.setLevelAvailable(drag.getInt("levelAvailable"));

				if (!drag.isNull("buyingPriceGems")) {
					dragon.setBuyingPriceGems(drag.getInt("buyingPriceGems"));
				}
				if (!drag.isNull("buyingPriceDragoncash")) {
					dragon.setBuyingPriceDC(drag.getInt("buyingPriceDragoncash"));
				}
				if (!drag.isNull("buyingPricePedestal")) {
					dragon.setBuyingPricePedestal(drag
							.getInt("buyingPricePedestal"));
				}

				dragon.setSellingPrice(drag.getInt("sellingPrice"));
				dragon.setExperience(drag.getInt("experience"));

				if (!drag.isNull("earningRates")) {
					JSONArray erArray = drag.getJSONArray("earningRates");
					// Coin rates are parsed as ints, while gem rates below are read as strings.
					Integer[] earningRates = new Integer[erArray.length()];

					for (int i = 0; i < erArray.length(); i++) {
						earningRates[i] = erArray.getInt(i);
					}

					dragon.setEarningRates(earningRates);
				}

				if (!drag.isNull("earningRatesGems")) {
					JSONArray ergArray = drag.getJSONArray("earningRatesGems");
					String[] earningRatesGems = new String[ergArray.length()];

					for (int i = 0; i < ergArray.length(); i++) {
						earningRatesGems[i] = ergArray.getString(i);
					}

					dragon.setEarningRatesGems(earningRatesGems);
				}

				if (!drag.isNull("elementIds")) {
					JSONArray elementIds = drag.getJSONArray("elementIds");

					int numElements = elementIds.length();
					ArrayList<Element> dragonElements = new ArrayList<>();

					for (int j = 0; j < numElements; j++) {
						Element ele = new Element();
						ele.setId(elementIds.getInt(j));
						dragonElements.add(ele);
					}
					
					dragon.setElements(dragonElements);

					// Element links are written as soon as they are parsed, so a JSONException
					// later, for example in the gallery, leaves them stored while the dragon
					// itself is not updated.
					mApp.getMyDatabaseManager().addElementDragons(dragon, dragonElements);
				}

				if (!drag.isNull("gallery")) {
					JSONArray images = drag.getJSONArray("gallery");

					int numImages = images.length();
					ArrayList<Image> dragonImages = new ArrayList<Image>();

					for (int j = 0; j < numImages; j++) {
						Image img = new Image();
						img.setUrl(images.getString(j));
						dragonImages.add(img);
					}

					dragon.setImages(dragonImages);

					mApp.getMyDatabaseManager().addImagesDragons(dragon, dragonImages);
				}

				// Runs only after every field parsed, so the database never receives a half-built
				// dragon from this path.
				mApp.getMyDatabaseManager().updateDragon(dragon);

				// The expiry is written only after a successful save, so a failed fetch keeps the
				// old expiry and the next resume tries again. A null expiry fails when it is
				// unboxed for putLong; that NullPointerException is caught so the fetched dragon
				// is still returned.
				try {
					Long expirationDate = Utils.getExpirationDate(query);
					//Store expire date in preferences, once the details are stored
					mPrefs.edit().putLong("dragon_"+dragonId, expirationDate).apply();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
				// mDragon may itself be null here, and setDragonDetailsHolder then leaves the
				// views unchanged.
				dragon = mDragon; // the stored details stay shown
			} catch (JSONException e) {
				e.printStackTrace();
				dragon = mDragon;
			} finally {
				// Runs on success and on both failures once a connection was opened.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return dragon;
		}

		@Override
		protected void onPostExecute(Dragon dragon) {
			// Runs on the main thread, so it can touch the views; the fetched or fallback dragon
			// replaces mDragon before the views are refilled.
			mDragon = dragon;

			setDragonDetailsHolder();

			// Cleared whatever the outcome, so a later swipe can start a new task.
			mIsLoading = false;

			// Also runs when the fetch came from onCreateView or onResume rather than a swipe;
			// with no spinner showing, it has no visible effect.
			mSwipeRefreshLayout.setRefreshing(false);

			super.onPostExecute(dragon);
		}

	}


	/**
	 * Groups the detail views looked up once in onCreateView, so setDragonDetailsHolder and
	 * onProgressChanged avoid repeated findViewById calls.
	 */
	static class DragonDetailsHolder {
		TextView levelAvailable;
		TextView buyingPrice;
		TextView buyingPricePedestal;
		TextView sellingPrice;
		TextView breedingTimeFull;
		TextView breedingTime20;
		TextView experience;
		TextView earningRate;
		TextView description;
		SeekBar earningRateBar;
	}
}
