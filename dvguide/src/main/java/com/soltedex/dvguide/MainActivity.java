/*
 * Runs the app's single activity: onCreate places the featured dragon list, and each menu item
 * replaces the shown screen with a new fragment and records the change on the back stack.
 * buyRemoveAds takes the FragmentPurchase to notify, asks the billing stub for the product and,
 * when it is paid, stores a flag in this activity's preferences and tells the fragment.
 */
package com.soltedex.dvguide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.soltedex.stubs.Billing;

/**
 * Hosts every screen in R.id.content_frame, the featured dragons first. The menu opens the others,
 * and each goes onto the back stack, so Back returns to the one before.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The product id passed to the billing call.
     */
    private static final String REMOVE_ADS_PRODUCT = "remove_ads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the shown screens, so the first screen is
        // added only on a fresh start. It is not put on the back stack, so Back from it leaves the
        // activity.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, FragmentDragonList.newInstance(Constants.MENU_FEATURED_DRAGONS, null))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.menu_featured:
                fragment = FragmentDragonList.newInstance(Constants.MENU_FEATURED_DRAGONS, null);
                break;
            case R.id.menu_all_dragons:
                fragment = FragmentDragonList.newInstance(Constants.MENU_ALL_DRAGONS, null);
                break;
            case R.id.menu_elements:
                fragment = new FragmentElementList();
                break;
            case R.id.menu_articles:
                fragment = new FragmentArticleList();
                break;
            case R.id.menu_breeding_simulator:
                fragment = FragmentBreedingSimulator.newInstance();
                break;
            case R.id.menu_chat:
                fragment = FragmentTabs.newInstance(FragmentTabs.CHAT);
                break;
            case R.id.menu_my_dragons:
                fragment = FragmentTabs.newInstance(FragmentTabs.MY_DRAGONS);
                break;
            case R.id.menu_my_pedestals:
                fragment = FragmentTabs.newInstance(FragmentTabs.MY_PEDESTALS);
                break;
            case R.id.menu_remove_ads:
                fragment = new FragmentPurchase();
                break;
            default:
                // Ids not listed here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // Each selection adds an entry, even when the same screen is picked again, so Back steps
        // through every screen opened.
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }

    /**
     * Buys the ad removal from the store. Only a paid answer stores REMOVE_ADS_PURCHASED, which
     * FragmentPurchase reads from these preferences, and shows the purchased layout.
     */
    public void buyRemoveAds(FragmentPurchase fragment) {
        if (Billing.purchase(REMOVE_ADS_PRODUCT)) {
            // getPreferences uses a file private to this activity, so the flag has to be read
            // through this activity's preferences.
            getPreferences(MODE_PRIVATE).edit().putBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, true).apply();
            fragment.purchaseCompleted();
        } else {
            // An unpaid answer leaves the flag unset and the purchase screen as it was.
            Toast.makeText(this, R.string.purchase_not_paid, Toast.LENGTH_LONG).show();
        }
    }
}
