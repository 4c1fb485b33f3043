package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DragonScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    private static ShadowWebView.LoadDataWithBaseURL page(MainActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void detailsAndBreedingShowTheBackendsHtmlWithTheStyleSheet() throws Exception {
        MainActivity activity = Host.populated();
        Host.show(activity, FragmentDragon.newInstance(5));
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        Host.waitFor(() -> page(activity, R.id.description) != null && page(activity, R.id.description).data.contains("Volcano"));
        ShadowWebView.LoadDataWithBaseURL details = page(activity, R.id.description);
        assertEquals("file:///android_asset/", details.baseUrl);
        assertTrue(details.data.contains("<LINK href=\"detailsView.css\""));
        assertTrue(details.data.contains("belongs to Terra and Flame"));
        assertTrue(activity.getAssets().open("detailsView.css").read() > 0);
        Host.waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

        Host.waitFor(() -> page(activity, R.id.breeding_info) != null);
        assertTrue(page(activity, R.id.breeding_info).data.contains("Breed the <b>Volcano</b> dragon"));
    }
}
