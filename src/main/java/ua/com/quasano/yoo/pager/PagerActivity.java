package ua.com.quasano.yoo.pager;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ua.com.quasano.yoo.ActionDetailActivity;
import ua.com.quasano.yoo.MyAnalytics;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.navDrawer.BaseActivity;
import ua.com.quasano.yoo.pager.fragments.ListFragment;
import ua.com.quasano.yoo.pager.fragments.MapFrag;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

/**
 * Shows actions as a list and a map in tabs
 * Custom toolbar, navigation drawer
 */
public class PagerActivity extends BaseActivity
        implements MapFrag.OnMyLocationFoundListener,
        ListFragment.OnToolBarScrolledListener{
    //Views
    private LinearLayout noFavourites;
    /**
     * Working copy of the dialog's checkbox states, one per entry of categories.
     * seletedCategoryIndex holds the confirmed selection; on dismiss this array is reset from it.
     */
    private TextView categoryBtnText;
    //Other
    private CharSequence[] categories;
    private Resources res;
    boolean[] checkedItems;
    private SearchView searchView;
    private SharedPreferences sPreferences;
    private MenuItem favouritesBtn;
    int numboftabs = 2;
    private ViewPagerAdapter adapter;
    private ViewPager pager;
    //Variables to store current location lat & lng
    private double latitude;
    private double longitude;
    //Variables to store data from database
    public static List<AddressModel> addresses;
    /**
     * Category, favourites and onResume assign new lists to actions and addresses, but
     * showSearchResults clears and refills actions in place.
     */
    public static List<ActionsModel> actions;
    public static DBHelper dbHelper;
    private SearchRecentSuggestions suggestions;
    private TypedArray navMenuIcons;
    private String[] navMenuTitles;
    //Indexes of selected categories
    public static List<Integer> seletedCategoryIndex;
    //This variable is set to true if location is detected and sorted list are showed to user
    public static boolean locationDetected=false;
    //This variable is set with entered search as a String when user comes back from Action Details Activity
    public static String searchQuery=null;
    //Number of characters trimmed from searchQuery before searching
    public static int searchTrimmed=0;
    /**
     * True once the map has been sized for the current toolbarScroll. This keeps onPageScrolled
     * from resizing it on every scroll callback.
     */
    private boolean mapResized;
    private int toolbarScroll;
    private boolean favouritesOn=false;
    //Analytics Tracker
    public static Tracker t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        // Static fields outlive this instance, so the flag is reset here. A stale true would make
        // refreshFragments skip the list until a new location fix arrives.
        locationDetected=false;
        mapResized=false;

        // Get the application-level Tracker
        t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        // Enable Advertising Features.
        t.enableAdvertisingIdCollection(true);
        // Same screen name the page listener sends for tab 0, so the first hit matches a later
        // swipe back to the list.
        t.setScreenName("Actions List");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        res = getResources();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);
        //Set user info to Navigation Drawer
        setUserInfoToDrawer();

        dbHelper=new DBHelper(this);
        seletedCategoryIndex=new ArrayList<>();
        //Create categories Array
        List<String> categoryNames = dbHelper.getCategoryNames();
        // getCategoryNames must return at least one entry. Index 0 is always used as the "All
        // categories" slot, whatever name the database gives it.
        categories= new CharSequence[categoryNames.size()];
        for (int i = 0; i < categories.length; i++) {
            categories[i] = categoryNames.get(i);
        }
        categories[0]= getString(R.string.all_categories);

        sPreferences=getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        checkedItems= new boolean[categories.length];
        // Restore checkbox states saved in preferences
        for (int i=0; i<categories.length;i++) {
            // Keys are positional ("categories0", "categories1", ...), so a saved choice follows
            // the index, not the category name.
            checkedItems[i] = sPreferences.getBoolean("categories"+i,false);
            if(checkedItems[i]){
                seletedCategoryIndex.add(i);
            }
        }


        // Creating The Toolbar and setting it as the Toolbar for the activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Creating The ViewPagerAdapter and Passing Fragment manager, Titles fot the Tabs and Number Of Tabs.
        CharSequence Titles[] = res.getStringArray(R.array.pager_titles);
        // Tab 0 is the list and tab 1 is the map. The instantiateItem calls in this class rely on
        // these positions.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, numboftabs);

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(
                        PagerActivity.this, R.color.indicatorColor);
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(
                        PagerActivity.this, R.color.tabsDivider);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //Google Analytics Tracking Screen View
                if(position==0){
                    t.setScreenName("Actions List");
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                }else{
                    t.setScreenName("Actions Map");
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //After slidding from List to Map shows a Map fragment with correct size
                if(position==0&&positionOffsetPixels>=0&&!(mapResized)){
                    // instantiateItem returns the fragment already held for position 1 or creates
                    // it. getView is null until its view exists, so no resize is done then.
                    MapFrag mapFrag = (MapFrag) adapter.instantiateItem(pager, 1);
                    if(mapFrag.getView()!=null){mapFrag.setMapSize(toolbarScroll);}
                    mapResized=true;
                }
                //Backslide after map fragment is sized correctly
                if(position==0&&positionOffsetPixels==0){
                    mapResized=false;
                }
            }
        });

        LinearLayout categoryBtn=(LinearLayout)findViewById(R.id.categoryButton);
        categoryBtnText=(TextView)findViewById(R.id.categoryBtnText);
        categoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryMenu();
            }
        });

        categoryButtonSetText();
        suggestions = new SearchRecentSuggestions(this,
                MySearchRecentSuggestionsProvider.AUTHORITY, 1);
        // Runs after seletedCategoryIndex has been restored, because the data loaded depends on
        // it.
        refreshActionsAddresses();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void setUserInfoToDrawer() {
        String[] userInf= SharedPrefUtil.getUserInfoFromShared(this);
        // Reads fixed positions of the array from SharedPrefUtil, which must hold at least 7
        // entries.
        String name=userInf[4]+" "+userInf[5];
        String email=userInf[6];
        String avatar=userInf[1];
        set(navMenuTitles, navMenuIcons,
                name, email, avatar,
                userInf[2], userInf[3]);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents are handled only here. onCreate does not inspect its launching intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        //Start the search if action was ACTION_SEARCH
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            List<ActionsModel> searchlist=dbHelper.searchActions(query);
            // With a query over 30 characters and exactly one hit, the app opens the detail screen
            // directly. doSearch is skipped, so the query is saved to suggestions here.
            if(query.length()>30&&searchlist.size()==1){
                //If query has many characters (user finished entering) and there is only 1 result user is redirected to Action Detail Activity
                suggestions.saveRecentQuery(query,null);
                Intent detailsIntent=new Intent(this, ActionDetailActivity.class);
                detailsIntent.putExtra("ACTION_ID", searchlist.get(0).getActionId());
                startActivity(detailsIntent);
            }else{
                doSearch(query);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        //Buttons
        noFavourites=(LinearLayout)findViewById(R.id.noFavourites);
        //Search Title
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        //Change search icons from default to custom
        ImageView searchIcon =(ImageView)searchView
                .findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.search_white);
        searchIcon.setBackgroundResource(R.drawable.drawer_item_selector);
        ImageView close=(ImageView)searchView.findViewById(R.id.search_close_btn);
        close.setImageResource(R.drawable.ic_clear_white);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            //Fires when search starts
            @Override
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            //Fires when Search stops
            @Override
            public boolean onClose() {
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // The 3-character minimum also keeps doSearch's substring(length - 2) in range.
                if(s.length()<3){
                    //If search query is shorter than 3 characters than Toast appears
                    new MyToaster(
                            PagerActivity.this,
                            MyToaster.ERROR,
                            Toast.LENGTH_SHORT,
                            getString(R.string.at_least_3), 0, 0,
                            searchView
                    ).showToast();
                }else{
                    doSearch(s);
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        //Search end

        //Favourites button
        favouritesBtn =menu.findItem(R.id.favourites);
        if(favouritesOn){
            favouritesBtn.setIcon(R.drawable.star_white);
            favouritesBtn.setChecked(true);
        }else{
            favouritesBtn.setIcon(R.drawable.star_border);
        }
        //Favourites Button End

        return true;
    }
    //Text search method that works if not results found by words, but there are results by part of the words
    private void doSearch(String s){
        // Example with "coffee": tries "coffee", then "coffe", then "coff". The number of dropped
        // characters is passed on. Needs s.length() >= 2, or substring throws.
        if(!dbHelper.isSearchEmpty(s)){
            //First try with full query string
            showSearchResults(s,0);
        }else if(!dbHelper.isSearchEmpty(s.substring(0, s.length() - 1))){
            //Second try without last character
            showSearchResults(s,1);
        }else if(dbHelper.isSearchEmpty(s.substring(0, s.length() - 2))){
            //No results without last 2 characters either - show toast with no results message
            noResultAlert(s);
        }else if(s.length()>3){
            //Third try without last 2 characters, only if string has more than 3 characters
            showSearchResults(s,2);
        }else{
            //If string has 3 characters or less - show toast with no results message
            noResultAlert(s);
        }
        // Saved to recent suggestions even when nothing was found.
        suggestions.saveRecentQuery(s, null);
    }
    //Show Toast with no results message
    private void noResultAlert(String search){
        t.send(new HitBuilders.EventBuilder()
                .setCategory("List & Map")
                .setAction("Search button")
                .setLabel("No result: "+search)
                .build());
        new MyToaster(this,
                MyToaster.ERROR,
                Toast.LENGTH_SHORT,
                res.getString(R.string.no_search_result)+search, 0, 0
        ).showToast();
    }
    //Show Search Results on MapView and ListView
    private void showSearchResults(String search, int trimmedChars){
        t.send(new HitBuilders.EventBuilder()
                .setCategory("List & Map")
                .setAction("Search button")
                .setLabel("Found: "+search)
                .build());
        //Set category title as search applied and show results
        searchView.onActionViewCollapsed();
        // The label shows the query as typed, before trimming; text is 12sp here against 14sp for
        // category labels.
        categoryBtnText.setText((getResources().getString(R.string.results_for)+search));
        categoryBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Example with "coffee": trimmedChars 0 searches "coffee", "coffe" and "coff". With 1 it
        // searches "coffe" and "coff"; with 2 only "coff". Prefixes shorter than 2 characters are
        // never searched.
        String s=search.substring(0, search.length()-trimmedChars);
        // Results are appended longest prefix first. The LinkedHashSet below keeps each first
        // occurrence, so closer matches stay on top; equality is ActionsModel's equals/hashCode.
        actions.clear();
        for (int i=0; i < (3-trimmedChars); i++){
            if(s.substring(0, s.length()-i).length()>=2){
                actions.addAll(dbHelper.searchActions(s.substring(0, s.length()-i)));
            }
        }
        //Creating a Set and adding all the elements thereof
        Set<ActionsModel> s1 = new LinkedHashSet<>(actions);
        //Removing all the elements from 'list'
        actions.clear();
        //Adding the contents of 's1' to 'list'
        actions.addAll(s1);
        // Addresses from a search are not passed through sortAddresses.
        addresses=dbHelper.getAddressesOfActions(actions);
        noFavourites.setVisibility(View.GONE);
        // A search always leaves favourites mode, so the star is reset along with the flag.
        favouritesBtn.setIcon(R.drawable.star_border);
        favouritesBtn.setChecked(false);
        favouritesOn=false;
        refreshFragments();
    }

    //Category button Pressed
    private void showCategoryMenu(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);
        builder.setTitle(res.getString(R.string.categories_btn));
        // The dialog writes into checkedItems directly. Only the positive-button handler below
        // copies it into seletedCategoryIndex and preferences.
        builder.setMultiChoiceItems(categories, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                AlertDialog d=(AlertDialog)dialog;
                ListView v=d.getListView();
                // Index 0 toggles every box. Checking all other boxes one by one does not check
                // index 0.
                if(indexSelected==0){
                    //When "All categories" checkbox clicked check/uncheck all checkboxes
                    for (int i=0; i < categories.length; i++){
                        v.setItemChecked(i, isChecked);
                        checkedItems[i] = isChecked;
                    }
                }else{
                    //When other categories checkboxes clicked unchack "All categories"
                    v.setItemChecked(0, false);
                    checkedItems[0] = false;
                }
                //Update value in checkedItems array
                checkedItems[indexSelected] = isChecked;
            }
        }).setPositiveButton(res.getString(R.string.ok), null)
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    //Cancel, back or OK: checkboxes go back to the confirmed categories
                    public void onDismiss(DialogInterface dialog) {
                        for (int i=0; i<categories.length;i++) {
                            checkedItems[i] = seletedCategoryIndex.contains(i);
                        }
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns null until the dialog has been shown, so this must follow show().
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 100 is in pixels, not dp.
        params.setMargins(0, 0, 100, 0);
        btnPositive.setLayoutParams(params);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor= sPreferences.edit();
                // Rebuilt in ascending index order. After clear() the remove branch finds nothing
                // to remove.
                seletedCategoryIndex.clear();
                for(int i=0;i<categories.length;i++){
                    editor.putBoolean("categories"+i, checkedItems[i]);
                    if(checkedItems[i]){
                        seletedCategoryIndex.add(i);
                    }else{
                        seletedCategoryIndex.remove((Integer) i);
                    }
                }
                // apply writes to disk asynchronously; the in-memory preferences update at once.
                editor.apply();
                categoryButtonSetText();
                noFavourites.setVisibility(View.GONE);
                refreshActionsAddresses();
                refreshFragments();
                // Dismiss must come after seletedCategoryIndex is updated. onDismiss resets
                // checkedItems from it, so Cancel or back restores the last confirmed choice.
                dialog.dismiss();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("List & Map")
                        .setAction("Categories selected")
                        .setLabel(seletedCategoryIndex.toString())
                        .build());
            }
        });
    }

    private void categoryButtonSetText(){
        // Both an empty and a full selection are shown as "All categories".
        if(seletedCategoryIndex.size()==0||seletedCategoryIndex.size()==categories.length){
            //If all category checkboxes are checked or none are checked - set text "All categories"
            categoryBtnText.setText(res.getString(R.string.all_categories));
        }else if(seletedCategoryIndex.size()==1){
            //If one category checkbox is checked - set this category as the text
            categoryBtnText.setText(categories[seletedCategoryIndex.get(0)]);
        }else if(seletedCategoryIndex.size()>1){
            //If more than one category checkbox is checked - set ".." as the text in the category button
            categoryBtnText.setText(res.getString(R.string.categories_btn)+" ("+seletedCategoryIndex.size()+")");
        }
        // null when called from onCreate, before onCreateOptionsMenu has created the menu.
        if(favouritesBtn !=null){
            favouritesBtn.setIcon(R.drawable.star_border);
            favouritesBtn.setChecked(false);
        }
        categoryBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's checked state is the favourites toggle. Unchecking reloads the category data;
        // checking loads favourites.
        if(item.getItemId()==R.id.favourites){
            //If Favourites button is clicked method check button state and sets accordingly actions
            //and addresses and also change button icon state
            if(item.isChecked()){
                refreshActionsAddresses();
                refreshFragments();
                item.setIcon(R.drawable.star_border);
                item.setChecked(false);
                categoryButtonSetText();
                noFavourites.setVisibility(View.GONE);
                favouritesOn=false;
            }else{
                actions=dbHelper.getFavouriteActions();
                favouritesOn=true;
                if(actions.size()==0){
                    new MyToaster(
                            PagerActivity.this,
                            MyToaster.INFO,
                            Toast.LENGTH_LONG,
                            res.getString(R.string.no_favourites), 0, 150
                    ).showToast();
                    noFavourites.setVisibility(View.VISIBLE);
                }
                addresses=dbHelper.getAddressesOfActions(actions);
                // Resets the stored toolbar offset to 0 for the next map resize when favourites
                // are opened.
                onToolBarMoved(0);
                refreshFragments();
                item.setIcon(R.drawable.star_white);
                item.setChecked(true);
                categoryBtnText.setText(res.getString(R.string.favourites) + " (" + actions.size() + ")");
                categoryBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("List & Map")
                        .setAction("Favourites button")
                        .setLabel("Opened")
                        .build());
            }
        }
        // Every item, favourites included, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }
    //Also called when user comes back from Action Details Activity
    @Override
    protected void onResume() {
        super.onResume();

        // null until onCreateOptionsMenu has run, so the first resume skips this block.
        if(favouritesBtn !=null) {
            if (favouritesBtn.isChecked()) {
                actions = dbHelper.getFavouriteActions();
                categoryBtnText.setText(res.getString(R.string.favourites) + " (" + actions.size() + ")");
                categoryBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (actions.size() == 0) {
                    new MyToaster(
                            PagerActivity.this,
                            MyToaster.INFO,
                            Toast.LENGTH_LONG,
                            res.getString(R.string.no_favourites), 0, 150
                    ).showToast();
                    // Looked up again because noFavourites is otherwise assigned only in
                    // onCreateOptionsMenu.
                    noFavourites = (LinearLayout) findViewById(R.id.noFavourites);
                    noFavourites.setVisibility(View.VISIBLE);
                }
                addresses = dbHelper.getAddressesOfActions(actions);
                refreshFragments();
            } else {
                //Reset the favourites icon
                favouritesBtn.setIcon(ContextCompat.getDrawable(this,
                        R.drawable.star_border));
            }
        }

        // searchQuery and searchTrimmed are static and must be set together by the screen returned
        // from.
        if(searchQuery!=null){
            //Redisplay search results in case if user used search and clicked on 1 of results
            //pressing back button finishes ActionDetailsActivity and as a result PagerActivity
            //Resumes and sets searchQuery to searched string value
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Action Details")
                    .setAction("Search button")
                    .setLabel("Found: "+searchQuery)
                    .build());
            categoryBtnText.setText((getResources().getString(
                    R.string.results_for)+searchQuery));
            categoryBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Example: "coffee" with searchTrimmed 1 searches "coffe". This is one search; shorter
            // prefixes are not merged in the way showSearchResults does.
            searchQuery=searchQuery.substring(0, searchQuery.length()-searchTrimmed);
            actions=dbHelper.searchActions(searchQuery);
            addresses=dbHelper.getAddressesOfActions(actions);
            noFavourites.setVisibility(View.GONE);
            // Cleared so the next resume does not repeat the search. searchTrimmed keeps its
            // value.
            searchQuery=null;
            refreshFragments();
        }

        setUserInfoToDrawer();
    }

    //Called from MapFrag when user Location is ready
    @Override
    public void onMyLocationFound(double lat, double lng){
        // Set before sorting so that sortAddresses fills in distances.
        locationDetected=true;
        this.latitude=lat;
        this.longitude=lng;
        sortAddresses();
        //Notify list about new sort of addresses and redraw it
        ListFragment listFrag = (ListFragment) adapter.instantiateItem(pager, 0);
        if(listFrag.getView()!=null){
            listFrag.refreshList();
        }
    }

    private void refreshActionsAddresses(){
        // Index 0 is the "All categories" entry.
        if(seletedCategoryIndex.contains(0)){
            //When "All categories" chosen - take all data:
            addresses=dbHelper.getAllAddresses();
            sortAddresses();
            actions=dbHelper.getAllActions();
        }else{
            addresses=dbHelper.getCategoryAddresses(seletedCategoryIndex);
            sortAddresses();
            //Gets actions of the checked categories
            actions=dbHelper.getCategoryActions(seletedCategoryIndex);
        }
    }
    //Notify list and map about new data and redraw them
    private void refreshFragments(){
        // instantiateItem returns the existing fragment for the position or creates it. A fragment
        // without a view yet is not refreshed.
        MapFrag mapFrag = (MapFrag) adapter.instantiateItem(pager, 1);
        if(mapFrag.getView()!=null){
            mapFrag.refreshMap();
        }
        //If location is detected - list is refreshed in My Location Found Listener method
        if(!locationDetected){
            ListFragment listFrag = (ListFragment) adapter.instantiateItem(pager, 0);
            if(listFrag.getView()!=null){
                listFrag.refreshList();
            }
        }
    }
    //Sorts addresses using distance from current location to address and gives int value to
    //Field distanceToMyLocation in AddressesModel
    private void sortAddresses(){
        // Without a location, distances keep whatever values the models already hold, and the sort
        // still runs.
        if(locationDetected){
            for(int i=0; i<addresses.size();i++){
                //Calculate distance from current location to location of address
                double distance=NetworkUtil.distanceBetween(latitude, longitude,
                        addresses.get(i).getLatitude(),addresses.get(i).getLongitude());
                //Store the distance in the address
                addresses.get(i).setDistanceToMyLocation((int)distance);
            }
        }
        //Sort addresses according to distance from current address to my location
        // Comparator interface used for order
        Comparator<AddressModel> comparator = new Comparator<AddressModel>()
        {
            public int compare(AddressModel c1, AddressModel c2)
            {
                // Ascending order, nearest first. Collections.sort is stable, so equal distances
                // keep their loaded order.
                return  (c1.getDistanceToMyLocation() - c2.getDistanceToMyLocation());
            }
        };
        // Sort the list
        Collections.sort(addresses, comparator);
    }

    @Override
    public void drawerItemClicked(View view, int position){
        super.drawerItemClicked(view, position);
        // Drawer positions 1 and 2 select the list and map tabs. Other positions are handled by
        // the base class only.
        if(position==1){
            //List Button Clicked
            pager.setCurrentItem(0);
        }else if(position==2){
            //Map Button Clicked
            pager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    //Interface method - gives us int value for shifting map accordingly
    @Override
    public void onToolBarMoved(int position) {
        // Read later by setMapSize when the map is resized.
        toolbarScroll=position;
    }

    //Method fired when user scrolls List View and stops scrolling - redraws Map Fragment accordingly
    @Override
    public void onScrollState(int newState) {
        // Once scrolling stops, the map is resized to the final toolbar offset and marked done.
        // Any other state clears the flag so the next swipe resizes again.
        if(newState==RecyclerView.SCROLL_STATE_IDLE){
            MapFrag mapFrag = (MapFrag) adapter.instantiateItem(pager, 1);
            if(mapFrag.getView()!=null){mapFrag.setMapSize(toolbarScroll);}
            mapResized=true;
        }else{
            mapResized=false;
        }
    }
}
