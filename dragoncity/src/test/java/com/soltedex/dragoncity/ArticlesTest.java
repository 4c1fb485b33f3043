/*
 * Robolectric test of the articles screen: it opens the articles menu, waits until the list holds
 * two rows and checks the second row's name, then taps that row and checks that the activity title
 * and the WebView's loaded HTML both switch to that article.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void theListShowsTheNamesAndATapShowsTheArticle() throws Exception {
        MainActivity activity = Host.main();
        Host.open(activity, R.id.menu_articles);
        ListView list = (ListView) activity.findViewById(R.id.articles_list_view);
        // The adapter is set asynchronously, so the test polls until it exists and holds exactly
        // two items before it reads any row.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Hybrid dragons", ((TextView) list.getChildAt(1).findViewById(R.id.article_name)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.waitFor(() -> "Hybrid dragons".equals(activity.getTitle().toString()));
        WebView content = (WebView) activity.findViewById(R.id.article);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Two elements make a hybrid"));
    }
}
