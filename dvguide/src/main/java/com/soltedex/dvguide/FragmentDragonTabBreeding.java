/*
 * Shows the breeding details of one dragon: its incubation time, a breeding-info text, and
 * breeding sets, each listing a success percentage, an average wait and the parent pairs.
 * onCreateView finds the views and starts GetDragonBreedingTask. That task builds a request URL,
 * adding user parameters when a user is logged in, and records an expiry. It then downloads the
 * breeding JSON, merges breedingInfo and combos into the locally stored dragon and saves it; on
 * any IO or JSON error it returns the stored copy instead. onPostExecute keeps the result in
 * mDragon and calls setDragonBreedingHolder, which fills the views and builds one row per breeding
 * set. A shared-preference flag picks the upgraded or normal time format, and a swipe refresh
 * reruns the task.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Dragonset;
import com.soltedex.dvguide.model.Pair;
import com.soltedex.dvguide.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing dragon details.
 */
public class FragmentDragonTabBreeding extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the views looked up once in onCreateView so setDragonBreedingHolder can fill them
     * later.
     */
    private DragonBreedingHolder mDragonBreedingHolder;
    private static String DRAGON_ID = "dragon_id";
    private DragonBreedApplication mApp;
    private Dragon mDragon;
    private int mDragonId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Assigned before the task starts, because doInBackground writes the expiry through it.
     */
    private SharedPreferences mPrefs;

    /**
     * Initialize with Dragon id
     */
    public static FragmentDragonTabBreeding newInstance(int dragonId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(DRAGON_ID, dragonId);
        FragmentDragonTabBreeding fragment = new FragmentDragonTabBreeding();
        fragment.setArguments(bdl);
        return fragment;
    }

    /**
     * Nothing extra is saved, so the dragon id survives recreation only through the fragment
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dragon_tab_breeding, container, false);

        // Initialize swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mDragonBreedingHolder = new DragonBreedingHolder();

        mDragonBreedingHolder.time = (TextView) view.findViewById(R.id.time);
        mDragonBreedingHolder.breedingInfo = (TextView) view.findViewById(R.id.breeding_info);
        mDragonBreedingHolder.mToggleUpgradedTime = (CompoundButton) view.findViewById(R.id.toggle_upgraded_time);

        mApp = (DragonBreedApplication) getActivity().getApplication();
        // getArguments() is not null-checked, so the fragment must be created through newInstance.
        mDragonId = getArguments().getInt(DRAGON_ID);

        mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);

        // Every view creation starts a new download, whatever expiry is stored.
        new GetDragonBreedingTask(mDragonId).execute();

        return view;
    }

    /**
     * Sets individual views of Dragon Breeding Holder
     */
    private void setDragonBreedingHolder() {
        // The task can finish after the fragment is detached, when getActivity() and
        // getResources() are no longer usable, so nothing is drawn then.
        if (!isAdded()) {
            return;
        }

        // Defaults to false, meaning normal rather than upgraded times until the preference is
        // set.
        boolean upgradedTime = mPrefs.getBoolean(Constants.SP_UPGRADED_TIME_KEY, false);

        if (mDragon != null && mDragonBreedingHolder != null) {
            if (mDragonBreedingHolder.time != null) {
                mDragonBreedingHolder.time.setText(mDragon.getFormattedIncubationTime(upgradedTime));
            }

            if (mDragonBreedingHolder.breedingInfo != null) {
                mDragonBreedingHolder.breedingInfo.setText(mDragon.getBreedingInfo());
            }
        }
        // A call in this block can throw the checked JSONException; the trace is printed and the
        // rows added so far stay on screen.
        try {
            if (mDragon != null && mDragon.getDragonsets() != null && !mDragon.getDragonsets().isEmpty()) {
                LayoutInflater inflater = getLayoutInflater(null);
                // The container is looked up through the activity; if it is missing, rows are
                // still inflated but none is added.
                LinearLayout tll = (LinearLayout) getActivity().findViewById(R.id.breeding_sets_list);

                if (tll != null) {
                    // Clears the old rows so a refresh does not show each set twice.
                    tll.removeAllViews();
                }

                // Each set adds one header row with success and wait, then one clickable line per
                // parent pair.
                for (final Dragonset set : mDragon.getDragonsets()) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.breeding_combos_row, null);
                    TextView tvSucc = (TextView) ll.findViewById(R.id.success);
                    TextView tvWait = (TextView) ll.findViewById(R.id.wait);
                    tvSucc.setText("Success: " + set.getTargetPct() + "%");
                    tvWait.setText(" Wait: " + set.getFormattedAvgTime(upgradedTime));
                    if (tll != null && ll != null) {
                        tll.addView(ll);
                    }

                    for (final Pair<Dragon, Dragon> pair : set.getPairs()) {
                        final Dragon fst = pair.fst;
                        final Dragon snd = pair.snd;
                        TextView tvPair = new TextView(getActivity());
                        tvPair.setText(fst.getName() + " + " + snd.getName());
                        // Convert dp into px
                        int padding_in_dp = 10;
                        final float scale = getResources().getDisplayMetrics().density;
                        // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0
                        // gives 20.5, so 20 px; density 1.5 gives 15.5, so 15 px.
                        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

                        tvPair.setPadding(padding_in_px, 0, 0, 0);
                        tvPair.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the breeding simulator for this pair in the content frame;
                                // the back stack entry lets Back return to these details.
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                Fragment newFragment = FragmentBreedingSimulator.newInstance(fst.getId(), snd.getId());
                                FragmentTransaction transaction = fm.beginTransaction();

                                // Define custom animations for fragment transaction
                                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                                        R.anim.slide_in_right, R.anim.slide_out_left);

                                // Replace the content frame with this fragment
                                // and add the transaction to the back stack
                                transaction.replace(R.id.content_frame, newFragment);
                                transaction.addToBackStack(null);

                                // Commit the transaction
                                transaction.commit();
                            }
                        });
                        if (tll != null && ll != null) {
                            tll.addView(tvPair);
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public class GetDragonBreedingTask extends AsyncTask<String, Void, Dragon> {
        int dragonId;
        /**
         * Captured when the task is constructed on the main thread, before doInBackground uses it.
         */
        Context context = getContext();

        public GetDragonBreedingTask(int id) {
            this.dragonId = id;
        }

        @Override
        protected Dragon doInBackground(String... params) {
            Dragon dragon = new Dragon();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();

                String url = "https://api.example/resources/Dragons/" + dragonId + "/Breeding";

                /* Append user parameters when logged in */
                if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
                    String userId = Utils.getUserId(context);
                    url = url + "?user_id=" + userId;
                    User user = Utils.getLoggedUser(context);
                    if (user != null && !user.getFacebookId().isEmpty()) {
                        url = url + "&facebook_id=" + user.getFacebookId();
                    }
                    String accessToken = Utils.getAccessToken();
                    if (!accessToken.isEmpty()) {
                        url = url + "&access_token=" + accessToken;
                    }
                    url = url + "&os=Android";
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    url = url + "&vendor_id=" + androidId;
                }

                try {
                    // The expiry is written under "dragon_breed_" plus the id (id 7 gives
                    // "dragon_breed_7") before connecting, so it is stored even when the download
                    // then fails.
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
                // The server values are merged into the locally stored dragon; combos are replaced
                // only when the key is present and non-null, so stored combos are kept otherwise.
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId);
                dragon.setBreedingInfo(drag.getString("breedingInfo"));
                if (!drag.isNull("combos")) {
                    dragon.setCombos(drag.getJSONArray("combos").toString());
                }

                // Persisting the merged dragon lets a later IO failure still show these values.
                mApp.getMyDatabaseManager().updateDragon(dragon);

            } catch (IOException e) {
                // An IO failure falls back to the stored copy without printing a trace.
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId);
            } catch (JSONException e) {
                e.printStackTrace();
                dragon = mApp.getMyDatabaseManager().getDragonDetails(dragonId);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // After an IO or JSON error this is the stored copy.
            return dragon;
        }

        @Override
        protected void onPostExecute(Dragon result) {
            // The result may be a freshly merged dragon or the stored fallback;
            // setDragonBreedingHolder handles both the same way.
            mDragon = result;
            setDragonBreedingHolder();

            // After refreshing, change it back.
            mSwipeRefreshLayout.setRefreshing(false);

            super.onPostExecute(result);
        }
    }

    private static class DragonBreedingHolder {
        TextView time, breedingInfo;
        CompoundButton mToggleUpgradedTime;
    }

    @Override
    public void onRefresh() {
        // Reuses the id read in onCreateView, so the refresh fetches the same dragon.
        new GetDragonBreedingTask(mDragonId).execute();
    }
}
