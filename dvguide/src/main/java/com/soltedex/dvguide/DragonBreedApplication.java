package com.soltedex.dvguide;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.soltedex.dvguide.db.DatabaseManager;

/**
 * Wrapper for functions that should be triggered once.
 *
 */
public class DragonBreedApplication extends Application {

    // For switching from average time to reduced time, or the other way around
    private static boolean toggleReducedTime;
    private static DatabaseManager mDatabaseManager;

    /**
     * Initialize image loading and the database
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Fresco before everything else
        Fresco.initialize(this);

        // Initialize our local database manager singleton
        mDatabaseManager = new DatabaseManager(this);
    }


    /**
     * Returns DB Manager
     * @return DB Manager
     */
    public DatabaseManager getMyDatabaseManager()
    {
        return mDatabaseManager;
    }

    /**
     * Helper function for toggling between the two parent breeding results types.
     *
     * @return True if we should show the reduced time first, false otherwise.
     */
    public static boolean isToggleReducedTime() {
        return toggleReducedTime;
    }

    /**
     * Sets whether we should show the reduced time breeding results first.
     *
     * @param toggleReducedTime True if we should show the reduced time first. False otherwise.
     */
    public static void setToggleReducedTime(boolean toggleReducedTime) {
        DragonBreedApplication.toggleReducedTime = toggleReducedTime;
    }
}
