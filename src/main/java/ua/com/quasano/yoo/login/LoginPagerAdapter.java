package ua.com.quasano.yoo.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ua.com.quasano.yoo.login.frags.LoginFrag;
import ua.com.quasano.yoo.login.frags.RegisterFrag;

/**
 * The state adapter may destroy and recreate tab fragments as the user swipes, so getItem must
 * return a new instance each time.
 */
public class LoginPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence Titles[]; //This will Store the Titles of the Tabs which are Going to be passed when LoginPagerAdapter is created
    int NumbOfTabs; //Store the number of tabs, this will also be passed when the LoginPagerAdapter is created

    // Build a LoginPagerAdapter that takes FragmentManager for fragments, titles and number of tabs as parameters
    public LoginPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }

    //This method returns the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 gives a RegisterFrag, so a count above 2 would repeat the
        // register page.
        return position == 0 ? new LoginFrag() : new RegisterFrag();
    }

    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles needs at least NumbOfTabs entries, or this throws for the later tabs.
        return Titles[position];
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
