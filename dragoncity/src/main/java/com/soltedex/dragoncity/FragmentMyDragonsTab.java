/*
 * Lists from the database either the dragons the user owns or the ones not owned, chosen by the
 * boolean passed to newInstance. refresh re-reads the same list and installs a fresh adapter.
 */
package com.soltedex.dragoncity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soltedex.dragoncity.model.Dragon;

import java.util.List;

public class FragmentMyDragonsTab extends Fragment {

    /**
     * The argument key for the owned flag, read in both onCreateView and refresh.
     */
    private static String OWNED = "owned";

    private ListView mListView;
    private DragonCityApplication mApp;
    private MyDragonAdapter mAdapter;
    private List<Dragon> mList;

    public static FragmentMyDragonsTab newInstance(boolean owned) {
        Bundle bdl = new Bundle(1);
        bdl.putBoolean(OWNED, owned);

        FragmentMyDragonsTab fragment = new FragmentMyDragonsTab();
        fragment.setArguments(bdl);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_owned_dragons, container, false);

        mApp = (DragonCityApplication) getActivity().getApplication();
        mListView = (ListView) view.findViewById(R.id.owned_dragons_list_view);

        // false also lists dragons whose owned column was never set, because getDragons(false)
        // matches NULL as well as 0.
        boolean owned = getArguments().getBoolean(OWNED);

        mList = mApp.getMyDatabaseManager().getDragons(owned);
        mAdapter = new MyDragonAdapter(getActivity(), R.layout.my_dragon_list_row, mList, owned, mApp);
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refresh() {
        // Nothing to refresh until the view has been created
        if (getArguments() == null) return;
        if (mApp == null) return;
        if (mList == null) return;
        if (mAdapter == null) return;
        if (mListView == null) return;
        if (mApp.getMyDatabaseManager() == null) return;

        boolean owned = getArguments().getBoolean(OWNED);

        // Re-queries and sets a new adapter, so ownership changes written to the database after
        // the view was built appear in this list.
        mList = mApp.getMyDatabaseManager().getDragons(owned);
        mAdapter = new MyDragonAdapter(getActivity(), R.layout.my_dragon_list_row, mList, owned, mApp);
        mListView.setAdapter(mAdapter);
    }
}
