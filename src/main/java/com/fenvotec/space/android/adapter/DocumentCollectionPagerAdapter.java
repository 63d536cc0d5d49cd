/*
 * Builds a two-page pager with one DocumentCollectionFragment per page and caches each fragment in
 * an array indexed by position. getItem creates a page's fragment on first request and passes the
 * position as its "categoryId" argument. destroyItem clears the matching slot, so getItemAsIs and
 * refreshFragment see only fragments created and not yet destroyed.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.DocumentCollectionFragment;

public class DocumentCollectionPagerAdapter extends FragmentStatePagerAdapter {

    private DocumentCollectionFragment[] mFragmentArray;

    private Context mContext;

    public DocumentCollectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        // getCount is called here, so the array length follows the fixed page count of 2.
        mFragmentArray = new DocumentCollectionFragment[getCount()];
    }

    @Override
    public Fragment getItem(int i) {
        if(mFragmentArray[i] == null) {
            mFragmentArray[i] = new DocumentCollectionFragment();
            Bundle args = new Bundle();
            // The position doubles as the category id: page 0 gets 0, page 1 gets 1.
            args.putInt("categoryId", i);
            mFragmentArray[i].setArguments(args);
        }
        return mFragmentArray[i];
    }

    /**
     * Unlike getItem, returns null if this page's fragment was never created or has been
     * destroyed.
     */
    public DocumentCollectionFragment getItemAsIs(int i) {
        return mFragmentArray[i];
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 get a null title.
        CharSequence title = null;
        switch (position) {
            case 0:
                title = mContext.getResources().getString(R.string.documents);
                break;
            case 1:
                title = mContext.getResources().getString(R.string.favorites);
                break;
        }
        return title;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // disassociate nulled out fragment with document collection
        for(int i = 0;i < getCount();i++) {
            // Compares by reference; an object that isn't a DocumentCollectionFragment makes the
            // cast throw.
            if(mFragmentArray[i] == ((DocumentCollectionFragment) object)) {
                mFragmentArray[i] = null;
                break;
            }
        }
    }

    public void refreshFragment() {
        for(int i = 0;i < getCount();i++) {
            // Null slots are skipped, so only cached pages are refreshed.
            if(mFragmentArray[i] != null) {
                mFragmentArray[i].organizeDocumentMetaData();
            }
        }
    }
}
