/*
 * Tapping the login button calls LoginManager and at once starts LoginTask with the application
 * context. On a background thread the task runs a Graph me request with the current access token
 * and fills a User from it plus device and app data. It then posts that user as JSON to the
 * backend login URL and saves the returned JSON and user id in the app's shared preferences. When
 * it finishes, the back stack is popped if the fragment is still attached.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.soltedex.dragoncity.model.User;

import org.json.JSONObject;

/**
 * Signs in with Facebook, then logs in to the backend with the Facebook data and stores the user
 * it returns, after which Utils answers for that user. Then it returns to the screen before.
 */
public class FragmentLogin extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logIn();
                // The task starts without waiting for the Facebook login to finish, so it uses
                // whatever access token is current when it runs.
                new LoginTask(getActivity().getApplicationContext()).execute();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.login));
    }

    private class LoginTask extends AsyncTask<String, Void, User> {

        /**
         * Application context, so the task holds no reference to the activity.
         */
        private Context context;

        LoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected User doInBackground(String... params) {
            // Final so the callback can fill it; executeAndWait below runs the request on this
            // thread and calls the callback before returning, so the user is filled before it is
            // sent.
            final User user = new User();
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // One catch covers all setters, so a failure stops at that field and
                            // the user is still sent with the rest unset; for example, no email
                            // leaves mail and the picture URL unset while name and id are kept.
                            try {
                                user.setUdid(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                                user.setAppVersion(Constants.APP_VERSION);
                                user.setOsVersion(Build.VERSION.RELEASE);
                                user.setPlatform(Constants.PLATFORM);
                                user.setUserName(object.getString("name"));
                                user.setFacebookName(object.getString("name"));
                                user.setFacebookId(object.getString("id"));
                                user.setMail(object.getString("email"));
                                user.setProfilePictureUrl("http://graph.facebook.com/" + object.getString("id") + "/picture?type=normal");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, name, email");
            request.setParameters(parameters);
            request.executeAndWait();
            try {
                // The backend's reply is stored as raw JSON under SP_USER and its parsed id as
                // text under SP_USER_ID.
                String json = Utils.makeRequest(Constants.BASE_URL + Constants.LOGIN_URL, new Gson().toJson(user, User.class));
                User loggedUser = new Gson().fromJson(json, User.class);
                SharedPreferences prefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
                prefs.edit()
                        .putString(Constants.SP_USER, json)
                        .putString(Constants.SP_USER_ID, String.valueOf(loggedUser.getId()))
                        .apply();
                return loggedUser;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(User user) {
            // Pops back whether or not the login succeeded; isAdded skips this when the fragment
            // was removed before the task ended.
            if (isAdded()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}
