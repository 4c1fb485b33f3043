/*
 * Shows the users who offer one dragon for co-op and lets the logged-in user add or remove
 * themselves. onResume starts GetDragonCoopTask, which fetches the dragon's co-op list on a
 * background thread, parses the JSON into User objects and, back on the UI thread, rebuilds the
 * rows and sets the toggle. Flipping the toggle starts SetDragonCoopTask, which PUTs the logged-in
 * user with the co-op dragon id set or cleared and then reruns the fetch. The dragon id reaches
 * every step through the fragment arguments set by newInstance.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public class FragmentDragonTabCoop extends Fragment {

    /**
     * Bundle key under which newInstance stores the dragon id and onCreateView reads it back.
     */
    private static String DRAGON_ID = "dragon_id";

    private int mDragonId;
    private DragonCoopHolder mDragonCoopHolder;
    private SharedPreferences mPrefs;

    public FragmentDragonTabCoop() {
        // Required empty public constructor
    }

    /**
     * The id goes into the arguments rather than a field so that it survives when the framework
     * recreates the fragment through the empty constructor.
     */
    public static FragmentDragonTabCoop newInstance(int dragonId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(DRAGON_ID, dragonId);

        FragmentDragonTabCoop fragment = new FragmentDragonTabCoop();
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dragon_tab_coop, container, false);

        // These fields are set here, and onResume runs after onCreateView, so both tasks see the
        // dragon id and preferences before they start.
        mDragonId = getArguments().getInt(DRAGON_ID);
        mPrefs = getActivity().getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);

        mDragonCoopHolder = new DragonCoopHolder();
        mDragonCoopHolder.mToggleCoopDragon = (ToggleButton) view.findViewById(R.id.toggle_coop_dragon);
        mDragonCoopHolder.mToggleCoopDragon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SetDragonCoopTask(isChecked).execute();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, including the return from a conversation opened from a row,
        // so the list reflects the backend each time the tab is shown.
        new GetDragonCoopTask().execute();
    }

    private void setDragonCoopHolder(List<User> users) {

        // A task result can arrive after the fragment has been detached, when getActivity would be
        // null, so nothing is touched unless it is still added.
        if (isAdded()) {
            LayoutInflater inflater = getLayoutInflater(null);

            boolean isEven = true;
            LinearLayout ul = (LinearLayout) getActivity().findViewById(R.id.users_list);
            if (ul == null)
                return;
            // Clears the old rows first, because each fetch rebuilds the whole list and would
            // otherwise add duplicates.
            ul.removeAllViews();
            int i = 0;
            String userId = Utils.getUserId(getActivity());
            boolean isCoopDragon = false;

            for (User user: users) {
                Log.d("Coop Users", i + ": " + user.getUserName());
                setUser(user, inflater, ul, isEven);
                // The id is compared as text against the stored user id, so id 42 matches "42".
                // One match anywhere in the list is enough to set the flag.
                isCoopDragon |= String.valueOf(user.getId()).equals(userId);
                // Flips the shading flag after each row. The first row gets 0xffe5e5e5, the second
                // 0xfff5f5f5, the third 0xffe5e5e5 again.
                if (!isEven) {
                    isEven = true;
                } else {
                    isEven = false;
                }
                i++;
            }
            // The toggle shows whether the logged-in user offers this dragon, as the backend has it
            mDragonCoopHolder.mToggleCoopDragon.setChecked(isCoopDragon);
        }
    }

    private void setUser(final User user, LayoutInflater inflater, LinearLayout ul, boolean isEven) {

        // The row is inflated without a parent and attached to the list at the end of this method.
        RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.coop_user_row, null);
        if (isEven)
            ll.setBackgroundColor(0xffe5e5e5);
        else
            ll.setBackgroundColor(0xfff5f5f5);

        TextView name = (TextView) ll.findViewById(R.id.name);
        name.setText(user.getUserName());

        SimpleDraweeView thumbnail = (SimpleDraweeView) ll.findViewById(R.id.thumbnail);
        String profilePic = user.getProfilePictureUrl();
        // Only values beginning with "http" are loaded. For any other value the thumbnail keeps
        // whatever the row layout gives it.
        if (profilePic != null && !profilePic.isEmpty() && profilePic.startsWith("http")) {
            Uri uri = Uri.parse(profilePic);
            thumbnail.setImageURI(uri);
        }

        // Tapping a row replaces the main content with a conversation with that user about this
        // dragon. The back stack entry makes Back return to this tab.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment newFragment;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                String username = Utils.getFirstWord(user.getUserName());
                newFragment = FragmentConversation.newInstance(0, mDragonId, true, true, username, user.getId());
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.content_frame, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        ul.addView(ll);
    }

    /**
     * Holds the one view the fragment updates after creation: the toggle that setDragonCoopHolder
     * checks or unchecks.
     */
    private static class DragonCoopHolder {

        ToggleButton mToggleCoopDragon;
    }

    public class SetDragonCoopTask extends AsyncTask<String,Void,String> {

        private boolean isCoopDragon;

        public SetDragonCoopTask(boolean isCoopDragon) {
            this.isCoopDragon = isCoopDragon;
        }

        @Override
        protected String doInBackground(String... urls) {

            String response = null;
            try {
                // Any exception here, from loading the user through to the PUT itself, is caught
                // and leaves the response null.
                User user = Utils.getLoggedUser(getContext());
                if (isCoopDragon)
                    user.setCoOpDragonId(mDragonId);
                else
                    user.setCoOpDragonId(null);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                String json = gson.toJson(user, User.class);
                response = Utils.makePut("https://backend.example/resources/Users/Me/CoOp",
                        json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d("Response", String.valueOf(response));

            // Refetches whether or not the PUT succeeded, so the list and toggle show the state
            // the backend ended up with.
            new GetDragonCoopTask().execute();
        }
    }

    public class GetDragonCoopTask extends AsyncTask<String,Void,List<User>> {

        @Override
        protected List<User> doInBackground(String... params) {

            List<User> users = new ArrayList<User>();
            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();

                String url = "https://backend.example/resources/Dragons/"+
                        mDragonId +
                        "/CoOp";

                try {
                    // Records the cache expiry for this URL under a per-dragon key, for example
                    // "dragon_coop_7" for dragon 7. A NullPointerException is caught so that a
                    // missing expiry does not stop the fetch.
                    Long expirationDate = Utils.getExpirationDate(url);
                    mPrefs.edit().putLong("dragon_coop_" + mDragonId, expirationDate).apply();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while (( line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String result = builder.toString();
                // The body must be an object. A missing or null "users" member yields an empty
                // list, which clears the rows and unchecks the toggle.
                JSONObject drag = new JSONObject(result);
                if (!drag.isNull("users")) {
                    JSONArray uArray = drag.getJSONArray("users");
                    for (int i = 0; i < uArray.length(); i++) {
                        JSONObject u = uArray.getJSONObject(i);
                        User user = new User();
                        // Each entry must carry all four fields. A JSONException here still
                        // returns the users parsed before the failing entry.
                        user.setId(u.getInt("id"));
                        user.setModerator(u.getBoolean("moderator"));
                        user.setProfilePictureUrl(u.getString("profilePictureUrl"));
                        user.setUserName(u.getString("userName"));
                        users.add(user);
                    }
                }

            } catch (IOException e) {
                // A null result distinguishes a network failure from an empty co-op list.
                users = null; // the users shown stay
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return users;
        }

        @Override
        protected void onPostExecute(List<User> users) {

            // An empty list still goes through, so a dragon with no co-op users ends with no rows
            // and the toggle unchecked.
            if (users != null)
                setDragonCoopHolder(users);

            super.onPostExecute(users);
        }
    }
}
