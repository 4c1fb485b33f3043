/*
 * Shows the remove-ads screen. onCreateView checks the REMOVE_ADS_PURCHASED flag in the activity's
 * private preferences and inflates either the purchase layout with its buy button or the
 * already-purchased layout. The button hands this fragment to MainActivity.buyRemoveAds.
 * purchaseCompleted then swaps the contents of purchase_rl for the purchased layout.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class FragmentPurchase extends Fragment {

    private Button buyButton;

    private View mView;

    /**
     * Key read through Activity.getPreferences, which keeps a preferences file per activity class,
     * so the flag has to be written through the same activity's preferences.
     */
    public static String REMOVE_ADS_PURCHASED = "remove_ads_purchased";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean adsRemoved = prefs.getBoolean(REMOVE_ADS_PURCHASED, false);

        if (!adsRemoved) {
            mView = inflater.inflate(R.layout.fragment_purchase, container, false);
            buyButton = (Button) mView.findViewById(R.id.buyButton);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).buyRemoveAds(FragmentPurchase.this);
                }
            });

        } else {
            mView = inflater.inflate(R.layout.purchased, container, false);
        }


        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.menu_remove_ads));
    }

    public void purchaseCompleted() {
        // Expects mView to be the purchase layout, since purchase_rl is looked up in it.
        RelativeLayout rl = (RelativeLayout) mView.findViewById(R.id.purchase_rl);
        rl.removeAllViews();
        rl.addView(View.inflate(mView.getContext(), R.layout.purchased, null));
    }
}
