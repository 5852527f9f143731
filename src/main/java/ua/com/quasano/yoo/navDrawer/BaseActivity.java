/*
 * Base activity for screens whose layout has drawer_layout, left_drawer and tool_bar. A subclass
 * calls set() to fill the drawer's RecyclerView with a NavDrawerListAdapter and to become its menu
 * click listener. onPostCreate then attaches the toolbar toggle to the drawer layout found by
 * set(). set() must therefore run during onCreate, before onPostCreate reads drawerLayout. A menu
 * click closes the drawer and, for two positions, opens a user screen, or the login pager when
 * loginCheck fails.
 */
package ua.com.quasano.yoo.navDrawer;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.UserActivity;
import ua.com.quasano.yoo.UserProfileActivity;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

/**
 * Activity with the navigation drawer of activity_pager: user info header and menu items
 */
public class BaseActivity extends AppCompatActivity implements NavDrawerListAdapter.MenuClickListener {
    /**
     * Assigned in set(), and read later by onPostCreate and by drawerItemClicked.
     */
    private DrawerLayout drawerLayout;

    //Builds (or rebuilds with fresh user info) the drawer list
    protected void set(String[] titles, TypedArray icons, String name, String email,
                       String avatarUrl, String balance, String bonus) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.left_drawer);
        // A new adapter is built on every call, so calling set() again replaces the shown user
        // info and balances.
        NavDrawerListAdapter adapter = new NavDrawerListAdapter(this, titles, icons, name, email,
                avatarUrl, balance, bonus);
        adapter.setMenuClickListener(this);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(adapter);
    }

    //The toolbar is set as the action bar in onCreate, so the drawer button is added after it
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                (Toolbar) findViewById(R.id.tool_bar), 0, 0);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state, for example after
        // a restore.
        toggle.syncState();
    }

    @Override
    public void drawerItemClicked(View view, int position) {
        // The drawer closes for every position, including those that start nothing.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (position == 3) {
            //My coupons
            startActivity(new Intent(this, SharedPrefUtil.loginCheck(this) ? UserActivity.class : LoginPager.class));
        } else if (position == 4) {
            //Profile
            startActivity(new Intent(this, SharedPrefUtil.loginCheck(this) ? UserProfileActivity.class : LoginPager.class));
        }
    }
}
