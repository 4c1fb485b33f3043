package com.soltedex.dragoncity;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.soltedex.dragoncity.db.DatabaseManager;

/**
 * Contains all global variables that need to be accessed anywhere in the app
 * For example the sqlite database manager and the toggle state for reduced time
 *
 */
public class DragonCityApplication extends Application {

    private static DatabaseManager mDatabaseManager;
    private static boolean toggleReducedTime;

    @Override public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        mDatabaseManager = new DatabaseManager(DragonCityApplication.this);

    }

    public DatabaseManager getMyDatabaseManager() {
        return mDatabaseManager;
    }

    public static boolean isToggleReducedTime() {
        return toggleReducedTime;
    }

    public static void setToggleReducedTime(boolean toggle) {
        toggleReducedTime = toggle;
    }
}
