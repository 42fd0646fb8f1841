/*
 * Supplies a two-page pager: position 0 creates a new AGB fragment and any other position creates
 * the privacy fragment. As a FragmentStatePagerAdapter, it saves a page's state when the page is
 * dropped and rebuilds the page through getItem.
 */
package de.gartatra.washapp.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.gartatra.washapp.android.fragments.AGBFragment;
import de.gartatra.washapp.android.fragments.PrivacyFragment;

public class PrivacyAndAgbAdapter extends FragmentStatePagerAdapter{

    /**
     * Konstruktor
     * @param manager FragmentsManager
     */
    public PrivacyAndAgbAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        if (position ==0){
            // Erster Fragment zeigt die AGBs
            return AGBFragment.newInstance();
        }else{
            // Zweiter Fragment zeigt die Datenschutzbestimmungen
            return PrivacyFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // The count is fixed at 2 and must match the branches in getItem.
        return 2;
    }

}
