/*
 * Stand-in for the Facebook SDK's login manager (the sign-in service is not rebuilt): it signs in
 * the one local account written in stubs' com/facebook/account.properties, and signs it out.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The local account: id, name, email and token. */
    public static Properties account() {
        Properties account = new Properties();
        try (InputStream in = LoginManager.class.getResourceAsStream("/com/facebook/account.properties")) {
            account.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return account;
    }

    /** Signs the local account in and returns its access token. */
    public AccessToken logIn() {
        Properties account = account();
        AccessToken token = new AccessToken(account.getProperty("token"), account.getProperty("id"));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
