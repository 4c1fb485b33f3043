/*
 * Starts on the featured dragons list and swaps the content frame for whichever screen is picked
 * from the options menu. The first screen is added without a back stack entry, so Back from it
 * leaves the activity. Every screen opened from the menu gets an entry, so Back returns to the
 * screen before it.
 */
package com.soltedex.dragoncity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts every screen in R.id.content_frame, the featured dragons first. The menu opens the others,
 * and each goes onto the back stack, so Back returns to the one before.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the shown screen itself; adding it here
        // again would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, FragmentDragonList.newInstance(Constants.MENU_FEATURED_DRAGONS, null))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // Picking the screen that is already shown still adds a new copy and a new back stack
        // entry.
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
            case R.id.menu_chat:
                fragment = FragmentTabs.newInstance(FragmentTabs.CHAT);
                break;
            case R.id.menu_add_me:
                fragment = new FragmentAddMe();
                break;
            case R.id.menu_my_dragons:
                fragment = FragmentTabs.newInstance(FragmentTabs.MY_DRAGONS);
                break;
            default:
                // Items not listed here go to the default handling, and no transaction is made.
                return super.onOptionsItemSelected(item);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }
}
