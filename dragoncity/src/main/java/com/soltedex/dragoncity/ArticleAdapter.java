package com.soltedex.dragoncity;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.soltedex.dragoncity.model.Article;

import java.util.List;

/**
 * Adapter to display the article names in a list
 */
public class ArticleAdapter extends ArrayAdapter<Article> {

    public ArticleAdapter(Context context, int layoutResourceId, List<Article> data) {
        super(context, layoutResourceId, R.id.article_name, data);
    }
}
