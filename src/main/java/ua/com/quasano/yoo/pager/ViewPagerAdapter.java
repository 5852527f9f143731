package ua.com.quasano.yoo.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ua.com.quasano.yoo.pager.fragments.ListFragment;
import ua.com.quasano.yoo.pager.fragments.MapFrag;

/**
 * PagerAdapter that initializes List And Map Fragments on PagerActivity
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    //Titles of the tabs
    CharSequence Titles[];
    /**
     * Set from the constructor; Titles must hold at least this many entries for getPageTitle.
     */
    int NumbOfTabs;

    //Build a Constructor and hold the number of tabs here
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }


    @Override
    public Fragment getItem(int position) {
        // Position 0 is the list. Every other position gets a new MapFrag.
        if(position==0) {
            return ListFragment.newInstance(position);
        }else{
            return new MapFrag();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
