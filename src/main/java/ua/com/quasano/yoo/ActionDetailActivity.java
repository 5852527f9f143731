/*
 * Shows the detail screen for one deal, chosen by the "ACTION_ID" intent extra. It reads the deal,
 * its addresses, coupons and images from the local DBHelper store, and fetches from the server
 * whatever is not yet cached. When details are missing, LoadActionDetails downloads a signed JSON
 * node, parses fields and coupons, stores them and then calls showActionInfo. Missing images
 * follow the same pattern through loadActionImages, an XML SAX parse and showSliderImages. The
 * slider advances every six seconds once a photo has downloaded, and is paused and resumed across
 * onStop and onStart. Favourite changes are written only in onPause, and buy, coupon and cabinet
 * actions detour through a login screen whose result is handled in onActivityResult.
 */
package ua.com.quasano.yoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ua.com.quasano.yoo.apiTasks.OrderRequest;
import ua.com.quasano.yoo.apiTasks.RefreshDBfromXML;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.models.CouponModel;
import ua.com.quasano.yoo.models.PhoneAddressModel;
import ua.com.quasano.yoo.models.PictureModel;
import ua.com.quasano.yoo.pager.MySearchRecentSuggestionsProvider;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.AppRater;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.ObservableScrollView;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

/**
 * Implements the scroll listener that drives the toolbar and parallax effects, plus both slider
 * adapter callbacks: one for a finished photo download and one for a tapped image.
 */
public class ActionDetailActivity extends AppCompatActivity implements
        ObservableScrollView.ScrollViewListener, ImageSliderAdapter.Listener,
        ImageSliderAdapter.ClickListener {

    /**
     * Static, refilled in onCreate for the current actionId. LoadActionDetails writes phone
     * numbers into these same objects by index, and showActionInfo and showStaticMap iterate over
     * them.
     */
    public static List<AddressModel> addresses;
    /**
     * Checked in onResume: when paymentOpened is true a success or failure toast is shown,
     * depending on isPaymentSuccess. paymentOpened is then always cleared, while isPaymentSuccess
     * is cleared only on the success branch.
     */
    public static boolean paymentOpened = false;
    public static boolean isPaymentSuccess = false;
    /**
     * Request codes passed to LoginPager through startActivityForResult. onActivityResult uses
     * them to continue the step that needed a login: the buy dialog for a coupon, the coupons
     * list, or the user cabinet.
     */
    static final int BUY_DIALOG_REQUEST = 1;
    static final int BUY_BUTTON_REQUEST = 2;
    static final int MY_COUPONS_REQUEST = 3;
    private TextView tvOfferName, tvOldPrice, tvDiscount, tvWorkTime, tvPriceLabel, tvAddresses,
            tvPriceWithDiscount;
    /**
     * Hold HTML fields of the action; setWebView configures each one before content is loaded into
     * it.
     */
    private WebView tvSupplierInfo, tvFeatures, tvTerms;
    private ImageView actionMap;
    private LinearLayout couponLayout;
    /**
     * Tracks which toolbar state is active, so onScrollChanged starts the transition or slide only
     * once each time the threshold is crossed rather than on every scroll event.
     */
    boolean toolbarTransparent = true;
    private DBHelper dbHelper;
    private ActionsModel action;
    private int actionId;
    private View imgContainer;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TransitionDrawable transition;
    /**
     * Length in milliseconds of the toolbar background cross-fade, used both forward and in
     * reverse.
     */
    int duration = 250;
    /**
     * Runs myRunnable on the main thread; the same handler is used to post and to remove it.
     */
    private Handler sliderHandler = new Handler();
    private ViewPager imageSlider;
    /**
     * One flag per slider page, set by onPhotoDownloaded; myRunnable moves to the next page only
     * if that page's photo is ready.
     */
    private boolean[] picReady;
    /**
     * handlerStarted means a myRunnable post is pending. handlerPaused remembers across onStop
     * that it was running, so onStart can restart it.
     */
    private boolean handlerStarted = false;
    private boolean handlerPaused = false;
    /**
     * isFavourite follows the star the user sees. firstFavouriteState is the value last known to
     * be in the database; onPause writes only when the two differ.
     */
    private boolean isFavourite;
    private boolean firstFavouriteState;
    private Tracker t;
    private String domainUrl;
    private Resources res;
    private boolean userLoggedIn;
    /**
     * Index into coupons of the coupon button last tapped. It is reused after login to reopen the
     * buy dialog and in onResume to report the paid price.
     */
    private int clickedCouponPosition;
    private List<CouponModel> coupons = new ArrayList<>();
    private SearchRecentSuggestions suggestions;
    /**
     * Built in showActionInfo from the action's own phones and from each address's phones;
     * showPhoneDialog lists these entries.
     */
    private List<PhoneAddressModel> phoneAddress = new ArrayList<>();
    /**
     * Image URLs for the slider, filled either from the database or by the XML parse, and passed
     * whole to ImageGalleryActivity.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Auto-advance step. With three pages, if the current item is 0 and page 1 is ready, it moves
     * to 1; if page 1 is not ready it stays and retries after the next delay. On item 2, 2+1
     * equals the count of 3, so it wraps to page 0. It always reposts itself after 6000 ms, so
     * only removeCallbacks in onStop stops the cycle.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (imageSlider.getCurrentItem() + 1 != imageSlider.getAdapter().getCount()) {
                if (picReady[imageSlider.getCurrentItem() + 1]) {
                    imageSlider.setCurrentItem(imageSlider.getCurrentItem() + 1, true);
                }
            } else {
                imageSlider.setCurrentItem(0, true);
            }
            sliderHandler.postDelayed(this, 6000);
        }
    };

    /**
     * Wires up views, analytics, the favourite star and the buy button. It then renders from the
     * cache, or starts the network loads for details and images.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_detail);

        // Each screen opening sends one screen-view hit; the same tracker is reused for every
        // event sent from this screen.
        t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Action details");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        res = getResources();
        domainUrl = res.getString(R.string.domain_url);
        dbHelper = new DBHelper(this);
        // The action id selects the cached action row that every later step reads.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            actionId = extras.getInt("ACTION_ID");
            action = dbHelper.getActionbyNID(actionId);
        }
        // Loaded before the details are rendered, because showActionInfo and showStaticMap read
        // this list.
        addresses = dbHelper.getAddressesOfAction(actionId);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle = (TextView) findViewById(R.id.toolbar_text);
        // Stores submitted search queries so the search view can offer them again as suggestions.
        suggestions = new SearchRecentSuggestions(this,
                MySearchRecentSuggestionsProvider.AUTHORITY, 1);

        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scroll);
        scrollView.setScrollViewListener(this);
        imageSlider = (ViewPager) findViewById(R.id.imageSlider);
        actionMap = (ImageView) findViewById(R.id.staticMap);
        actionMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActionDetailActivity.this, MapsActivity.class));
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action details")
                        .setAction("Action map")
                        .setLabel("Action: " + actionId)
                        .build());
            }
        });
        // The cast requires the toolbar background in the layout to be a TransitionDrawable;
        // onScrollChanged runs it forward and in reverse.
        transition = (TransitionDrawable) toolbar.getBackground();
        tvOfferName = (TextView) findViewById(R.id.offerName);
        tvOldPrice = (TextView) findViewById(R.id.oldPrice);
        tvPriceWithDiscount = (TextView) findViewById(R.id.priceWithDiscount);
        tvPriceLabel = (TextView) findViewById(R.id.priceLabel);
        tvDiscount = (TextView) findViewById(R.id.discount);
        tvWorkTime = (TextView) findViewById(R.id.workTime);
        tvAddresses = (TextView) findViewById(R.id.addresses);
        couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
        tvSupplierInfo = (WebView) findViewById(R.id.supplierInfo);
        tvFeatures = (WebView) findViewById(R.id.features);
        tvTerms = (WebView) findViewById(R.id.terms);

        imgContainer = findViewById(R.id.img_container);

        // Two overlapping star images sit under one button; on each toggle the gray and yellow
        // stars animate in opposite directions.
        final ImageButton favourite = (ImageButton) findViewById(R.id.favorite);
        final ImageView favouriteStarGray = (ImageView) findViewById(R.id.favoriteStarGrey);
        final ImageView favouriteStarYellow = (ImageView) findViewById(R.id.favoriteStarYellow);
        // Reveals the gray star by rotating it from 0 to -144 degrees and shrinking it from 1.5 to
        // 1.0 around its center over 300 ms, keeping the end state.
        AnimationSet animRevealGray = new AnimationSet(true);
        animRevealGray.setInterpolator(new DecelerateInterpolator());
        animRevealGray.setFillAfter(true);
        animRevealGray.setFillEnabled(true);
        RotateAnimation animRotateOff = new RotateAnimation(0.0f, -144.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation animScaleOff = new ScaleAnimation(
                1.5f, 1.0f, 1.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animRotateOff.setDuration(300);
        animRotateOff.setFillAfter(true);
        animScaleOff.setDuration(300);
        animScaleOff.setFillAfter(true);
        animRevealGray.addAnimation(animRotateOff);
        animRevealGray.addAnimation(animScaleOff);
        // Mirror of animRevealGray: it rotates back from -144 to 0 degrees and grows from 1.0 to
        // 1.5, keeping the end state.
        AnimationSet animHideGray = new AnimationSet(true);
        animHideGray.setInterpolator(new DecelerateInterpolator());
        animHideGray.setFillAfter(true);
        animHideGray.setFillEnabled(true);
        RotateAnimation animRotateOn = new RotateAnimation(-144.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation animScaleOn = new ScaleAnimation(
                1.0f, 1.5f, 1.0f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animRotateOn.setDuration(300);
        animRotateOn.setFillAfter(true);
        animScaleOn.setDuration(300);
        animScaleOn.setFillAfter(true);
        animHideGray.addAnimation(animRotateOn);
        animHideGray.addAnimation(animScaleOn);
        // animAlpha1 fades from opaque to transparent and animAlpha2 the reverse. They go only
        // into the yellow sets, so only the yellow star actually appears and disappears.
        AlphaAnimation animAlpha1 = new AlphaAnimation(1, 0);
        AlphaAnimation animAlpha2 = new AlphaAnimation(0, 1);
        AnimationSet animHideYellow = new AnimationSet(true);
        animHideYellow.setInterpolator(new DecelerateInterpolator());
        animHideYellow.setFillAfter(true);
        animHideYellow.setFillEnabled(true);
        // These rotate and scale objects are the same instances already added to animRevealGray
        // and animHideGray, so two sets share them; these calls set the same 300 ms and fill-after
        // values again.
        animRotateOff.setDuration(300);
        animRotateOff.setFillAfter(true);
        animScaleOff.setDuration(300);
        animScaleOff.setFillAfter(true);
        animAlpha1.setDuration(300);
        animAlpha1.setFillAfter(true);
        animHideYellow.addAnimation(animRotateOff);
        animHideYellow.addAnimation(animScaleOff);
        animHideYellow.addAnimation(animAlpha1);
        AnimationSet animRevealYellow = new AnimationSet(true);
        animRevealYellow.setInterpolator(new DecelerateInterpolator());
        animRevealYellow.setFillAfter(true);
        animRevealYellow.setFillEnabled(true);
        animRotateOn.setDuration(300);
        animRotateOn.setFillAfter(true);
        animScaleOn.setDuration(300);
        animScaleOn.setFillAfter(true);
        animAlpha2.setDuration(300);
        animAlpha2.setFillAfter(true);
        animRevealYellow.addAnimation(animRotateOn);
        animRevealYellow.addAnimation(animScaleOn);
        animRevealYellow.addAnimation(animAlpha2);
        // Initial star state from the database. A favourite shows the yellow star at the enlarged
        // 1.5 scale, while a non-favourite hides it with alpha 0. Both flags start equal, so
        // onPause writes nothing unless the user toggles.
        if (dbHelper.isFavourite(actionId)) {
            favouriteStarYellow.setScaleX(1.5f);
            favouriteStarYellow.setScaleY(1.5f);
            isFavourite = true;
            firstFavouriteState = true;
        } else {
            favouriteStarYellow.setImageAlpha(0);
            isFavourite = false;
            firstFavouriteState = false;
        }
        // Toggling changes only the in-memory flag and the visuals; the database write is deferred
        // to onPause.
        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFavourite) {
                    // The view scale is reset to 1.0 before animating, because the animation scale
                    // multiplies with the view scale: a 1.5 view scale under a 1.5 animation
                    // factor would draw at 2.25.
                    favouriteStarYellow.setScaleX(1.0f);
                    favouriteStarYellow.setScaleY(1.0f);
                    favouriteStarYellow.startAnimation(animHideYellow);
                    favouriteStarGray.startAnimation(animRevealGray);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Action details")
                            .setAction("Remove favourite")
                            .setLabel("Action: " + actionId)
                            .build());
                    isFavourite = false;
                    MyToaster.cancelToast();
                    new MyToaster(ActionDetailActivity.this, MyToaster.INFO, Toast.LENGTH_SHORT,
                            res.getString(R.string.remove_favourite),
                            -100, 0, favourite).showToast();
                } else {
                    // Undoes the alpha 0 set for a non-favourite at startup; without it the yellow
                    // star's fade-in would stay invisible.
                    favouriteStarYellow.setImageAlpha(255);
                    favouriteStarYellow.setScaleX(1.0f);
                    favouriteStarYellow.setScaleY(1.0f);
                    favouriteStarYellow.startAnimation(animRevealYellow);
                    favouriteStarGray.startAnimation(animHideGray);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Action details")
                            .setAction("Add favourite")
                            .setLabel("Action: " + actionId)
                            .build());
                    isFavourite = true;
                    MyToaster.cancelToast();
                    new MyToaster(ActionDetailActivity.this, MyToaster.INFO, Toast.LENGTH_SHORT,
                            res.getString(R.string.add_favourite),
                            -100, 0, favourite).showToast();
                }
            }
        });
        final Button buyButton = (Button) findViewById(R.id.buyButton);
        // Swaps the background for pressed feedback only. Returning false leaves the event
        // unconsumed, so the click listener below still fires.
        buyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buyButton.setBackgroundResource(R.drawable.buy_button_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buyButton.setBackgroundResource(R.drawable.coupon_button_pressed);
                }
                return false;
            }
        });

        // Read once here; afterwards it changes only when onActivityResult receives RESULT_OK from
        // the login screen.
        userLoggedIn = SharedPrefUtil.loginCheck(this);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action details")
                        .setAction("Buy button")
                        .setLabel("Action: " + actionId)
                        .build());
                // A logged-in user goes straight to the coupons list with the action id and the
                // UAH_DISCOUNT flag. Otherwise login runs first, and onActivityResult opens the
                // same screen under BUY_BUTTON_REQUEST.
                if (userLoggedIn) {
                    Intent intent = new Intent(ActionDetailActivity.this, CouponsActivity.class);
                    intent.putExtra("ACTION_ID", actionId);
                    intent.putExtra("UAH_DISCOUNT", action.getUahDiscount());
                    startActivity(intent);
                } else {
                    Intent loginIntent = new Intent(ActionDetailActivity.this,
                            LoginPager.class);
                    startActivityForResult(loginIntent, BUY_BUTTON_REQUEST);
                }
            }
        });
        // A value of 1 marks details as cached: coupons come from the database and rendering is
        // synchronous. Otherwise LoadActionDetails fetches the data, and its onPostExecute fills
        // coupons and renders.
        if (action.isDetailsLoaded() == 1) {
            coupons = dbHelper.getCouponsOfAction(actionId);
            showActionInfo();
        } else {
            new LoadActionDetails().execute();
        }

        // Same cache pattern for images: cached URLs go straight to the slider, otherwise
        // loadActionImages downloads them and then marks them loaded.
        if (action.isImagesLoaded() == 1) {
            images = dbHelper.getImagesOfAction(actionId);
            showSliderImages(images);
        } else {
            loadActionImages();
        }
    }

    /**
     * Restarts the slider only if it was running when the activity stopped. On the first start
     * nothing is posted, because the cycle begins with the first onPhotoDownloaded.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        if (handlerPaused) {
            sliderHandler.postDelayed(myRunnable, 6000);
            handlerStarted = true;
            handlerPaused = false;
        }
    }

    /**
     * Removing the pending post stops the self-rescheduling runnable. handlerPaused records
     * whether it had been running so onStart can resume it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        sliderHandler.removeCallbacks(myRunnable);
        handlerPaused = handlerStarted;
        handlerStarted = false;
    }

    /**
     * Writes the favourite change once. Copying isFavourite into firstFavouriteState afterwards
     * stops the next pause from writing the same change again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFavourite != firstFavouriteState) {
            if (isFavourite) {
                dbHelper.addFavourite(actionId);
            } else {
                dbHelper.removeFavourite(actionId);
            }
            firstFavouriteState = isFavourite;

        }
    }

    /**
     * Each request code resumes the step that triggered the login. A RESULT_OK also sets
     * userLoggedIn, so later taps skip the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_DIALOG_REQUEST && resultCode == Activity.RESULT_OK) {
            userLoggedIn = true;
            OrderRequest.showBuyDialog(this, t, coupons.get(clickedCouponPosition), clickedCouponPosition,
                    "offerButtonInAction");
        }
        if (requestCode == BUY_BUTTON_REQUEST && resultCode == Activity.RESULT_OK) {
            userLoggedIn = true;
            Intent intent = new Intent(ActionDetailActivity.this, CouponsActivity.class);
            intent.putExtra("ACTION_ID", actionId);
            intent.putExtra("UAH_DISCOUNT", action.getUahDiscount());
            startActivity(intent);
        }
        if (requestCode == MY_COUPONS_REQUEST && resultCode == Activity.RESULT_OK) {
            userLoggedIn = true;
            Intent userIntent = new Intent(ActionDetailActivity.this, UserActivity.class);
            startActivity(userIntent);
        }
    }

    /**
     * Installs a new adapter each time it is called. picReady is sized to the adapter's page count
     * right after setAdapter, all false, because onPhotoDownloaded indexes it by page position.
     */
    private void showSliderImages(List<String> images) {
        ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(
                ActionDetailActivity.this, images);
        imageSliderAdapter.setOnPhotoDownloadListener(this);
        imageSliderAdapter.setClickListener(this);
        imageSlider.setAdapter(imageSliderAdapter);
        picReady = new boolean[imageSlider.getAdapter().getCount()];
    }

    /**
     * The first finished download posts the six-second cycle; the handlerStarted flag stops later
     * downloads from posting extra copies of the runnable.
     */
    @Override
    public void onPhotoDownloaded(int position) {
        if (!handlerStarted) {
            sliderHandler.postDelayed(myRunnable, 6000);
            handlerStarted = true;
        }
        picReady[position] = true;
    }

    /**
     * Fills the views from action: prices, discount, contact buttons, work time, addresses, HTML
     * sections, the static map, and one button per coupon. It runs from onCreate when details are
     * cached, or after LoadActionDetails has parsed them.
     */
    private void showActionInfo() {
        tvOfferName.setText("" + action.getOfferName());
        // An old price of 0 shows the "unlimited" text in 14sp. Otherwise the price is followed by
        // the currency string and struck through, so 200 is shown as 200 plus the currency,
        // crossed out.
        if (action.getOldPrice() == 0)
        {   tvOldPrice.setText(getString(R.string.unlimited));
            tvOldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            tvOldPrice.setText(action.getOldPrice()+ getString(R.string.currency));
            tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (action.getPriceWithDiscount() == 0) {
            tvPriceWithDiscount.setText(action.getPriceCoupon()+ getString(R.string.currency));
        } else {
            tvPriceWithDiscount.setText(action.getPriceCoupon()+ getString(R.string.currency));
        }
        // The price label is hidden when an old price exists but no discounted price was stored.
        if (action.getOldPrice() !=0 && action.getPriceWithDiscount() == 0) {
            tvPriceLabel.setVisibility(View.GONE);
        }
        // A UAH discount flag of 1 shows the discount as an amount in currency, anything else as a
        // percentage. A discount of 30 shows as "-30" plus the currency string, or as "-30%".
        if (action.getUahDiscount() != 1) {
            tvDiscount.setText("-" + action.getDiscount() + "%");
        } else {
            tvDiscount.setText("-" + action.getDiscount() + getString(R.string.currency));
        }

        final ImageButton phoneBtn = (ImageButton) findViewById(R.id.phoneBtn);
        LinearLayout phoneBtnCont = (LinearLayout) findViewById(R.id.phoneBtnCont);
        // Pressed-state feedback: the icon and background change on down and are restored on up or
        // cancel. Returning false lets the click listener run.
        phoneBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    phoneBtn.setImageResource(R.drawable.phone_pressed);
                    phoneBtn.setBackgroundResource(R.color.yooGreen);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    phoneBtn.setImageResource(R.drawable.phone);
                    phoneBtn.setBackgroundResource(android.R.color.white);
                }
                return false;
            }
        });

        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action details")
                        .setAction("Call button")
                        .setLabel("Action: " + actionId)
                        .build());
                showPhoneDialog();
            }
        });

        final ImageButton siteBtn = (ImageButton) findViewById(R.id.siteBtn);
        LinearLayout siteBtnCont = (LinearLayout) findViewById(R.id.siteBtnCont);
        // Same pressed-state feedback as the phone button, using the globe icons.
        siteBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    siteBtn.setImageResource(R.drawable.earth_pressed);
                    siteBtn.setBackgroundResource(R.color.yooGreen);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    siteBtn.setImageResource(R.drawable.earth);
                    siteBtn.setBackgroundResource(android.R.color.white);
                }
                return false;
            }
        });

        siteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action details")
                        .setAction("Site button")
                        .setLabel("Action: " + actionId)
                        .build());
                showSiteDialog();
            }
        });

        // Action phones are stored as one '|'-separated string, which LoadActionDetails builds
        // with a trailing '|'. For "111|222|", split drops the trailing empty piece and yields two
        // numbers. An empty string yields one empty piece, which the check skips.
        String[] numbers = action.getTelephone().split("\\|");
        for (String number : numbers) {
            if (!number.isEmpty()) { phoneAddress.add(new PhoneAddressModel(number)); }
        }
        // Address phones are split on commas only when ", " occurs, then each part is trimmed at
        // both ends. "111, 222" gives two entries, each paired with that address's text, while
        // "111,222" stays as one entry.
        for (AddressModel address : addresses) {
            if (!address.getPhone().isEmpty()) {
                String phone = address.getPhone();
                if (phone.contains(", ")) {
                    String[] nums = phone.split(",");
                    for (String num : nums) {
                        num = num.replaceAll("^\\s+|\\s+$", "");
                        phoneAddress.add(new PhoneAddressModel(num, address.getAddress()));
                    }
                } else {
                    phoneAddress.add(new PhoneAddressModel(address.getPhone(),
                            address.getAddress()));
                }
            }
        }

        // With neither a site nor a phone, the whole contact row is hidden; with one of them
        // missing, only that button's container is hidden.
        boolean isSiteEmpty = action.getSite() == null || action.getSite().equals("");
        boolean isPhoneEmpty = phoneAddress.isEmpty();

        if (isSiteEmpty && isPhoneEmpty) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sitePhoneLayout);
            linearLayout.setVisibility(View.GONE);
        } else if(isSiteEmpty) {
            siteBtnCont.setVisibility(View.GONE);
        } else if(isPhoneEmpty) {
            phoneBtnCont.setVisibility(View.GONE);
        }

        // Work time is shown after a localized prefix, or the view is hidden when the value is
        // null or empty.
        if (action.getWorkTime() != null && !action.getWorkTime().isEmpty()) {
            tvWorkTime.setText(res.getString(R.string.work_time) + action.getWorkTime());
        } else {
            tvWorkTime.setVisibility(View.GONE);
        }
        // The address text is shown only when the first address is neither empty nor the literal
        // city-name string. Addresses are joined with newlines and the last has none, so A, B and
        // C become "A\nB\nC".
        if (!addresses.get(0).getAddress().equals("")
                && !addresses.get(0).getAddress().equals("г. Киев")) {
            String addresStr = "";
            for(int i = 0; i < addresses.size()-1; i++) {
                addresStr = addresStr.concat(addresses.get(i).getAddress()+"\n");
            }
            addresStr = addresStr.concat(addresses.get(addresses.size()-1).getAddress());
            tvAddresses.setText(addresStr);
        } else { tvAddresses.setVisibility(View.GONE); }

        // WebViews are configured before loading so their link handling and visibility callback
        // are already in place. The format wraps each HTML fragment in a body with justified text.
        setWebView(tvSupplierInfo);
        setWebView(tvFeatures);
        setWebView(tvTerms);
        final String justifyStyle = "<html><body style=\"text-align:justify\"> %s </body></Html>";
        tvSupplierInfo.loadUrl("file:///android_asset/Empty.html");
        tvFeatures.loadUrl("file:///android_asset/Empty.html");
        // Supplier info and features pass through fixVideoSize so embedded video scales; terms are
        // loaded as received.
        tvSupplierInfo.loadDataWithBaseURL(null, String.format(
                justifyStyle, fixVideoSize(action.getSupplierInfo())),
                "text/html", "utf-8", null);
        tvFeatures.loadDataWithBaseURL(null, String.format(
                justifyStyle, fixVideoSize(action.getFeatures())),
                "text/html", "utf-8", null);
        tvTerms.loadDataWithBaseURL(null, String.format(
                justifyStyle, action.getTerms()),
                "text/html", "utf-8", null);

        showStaticMap();

        // Converts 10dp to pixels with rounding: at density 2.0, 10*2+0.5 is 20.5, cast to 20 px.
        // One params object, with margins on the left, right and bottom, is shared by all coupon
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float scale = res.getDisplayMetrics().density;
        final int dpAsPixels = (int) (10 * scale + 0.5f);
        params.setMargins(dpAsPixels, 0, dpAsPixels, dpAsPixels);
        for (int i = 0; i < coupons.size(); i++) {
            final Button couponBtn = new Button(ActionDetailActivity.this);
            couponBtn.setText(coupons.get(i).getOfferName());
            couponBtn.setTextColor(ContextCompat.getColor(this, R.color.indicatorColor));
            couponBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            couponBtn.setBackgroundResource(R.drawable.coupon_button);
            couponBtn.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
            couponBtn.setLayoutParams(params);
            // The button id is its index in coupons. The click handler reads it back as
            // clickedCouponPosition and uses it to pick the coupon for the buy dialog.
            couponBtn.setId(i);

            // Keeps the padding after each background swap, since setting a background resource
            // can replace the padding taken from the new drawable.
            couponBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        couponBtn.setBackgroundResource(R.drawable.coupon_button_pressed);
                        couponBtn.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        couponBtn.setBackgroundResource(R.drawable.coupon_button);
                        couponBtn.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    }
                    return false;
                }
            });

            couponBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Action details")
                            .setAction("Coupon button " + couponBtn.getId())
                            .setLabel("Action: " + actionId)
                            .build());
                    String utm_content = "offerButtonInAction";
                    clickedCouponPosition = couponBtn.getId();
                    // When logged in, the buy dialog opens right away. Otherwise login starts with
                    // BUY_DIALOG_REQUEST, and onActivityResult reopens the dialog for the stored
                    // position.
                    if (userLoggedIn) {
                        OrderRequest.showBuyDialog(ActionDetailActivity.this, t, coupons.get(clickedCouponPosition),
                                clickedCouponPosition, utm_content);
                    } else {
                        Intent intent = new Intent(ActionDetailActivity.this, LoginPager.class);
                        startActivityForResult(intent, BUY_DIALOG_REQUEST);
                    }
                }
            });
            couponLayout.addView(couponBtn);
        }
    }

    // Wraps the first embedded iframe into a responsive container so the video scales with the page
    private String fixVideoSize(String s) {
        // indexOf returns -1 when there is no iframe, so the string comes back unchanged; only the
        // first iframe is wrapped.
        int iframeStart = s.indexOf("<iframe");
        if (iframeStart >= 0) {
            // Adding 8, the length of "/iframe>", makes iframeEnd point just past the closing tag,
            // so the wrapper's closing div is placed after it.
            int iframeEnd = s.indexOf("/iframe>") + 8;
            // iframeStart + 7 skips the 7 characters of "<iframe", so the new opening tag with
            // absolute positioning replaces it and the original attributes follow. A bottom
            // padding of 56.25%, which is 9/16, gives the container a 16:9 shape.
            s = s.substring(0, iframeStart) +
                    "<div class=\"video-container\" " +
                    "style=\"position:relative; padding-bottom:56.25%; padding-top:30px; height:0; " +
                    "overflow:hidden;\" >" +
                    "<iframe style=\"position:absolute; top:0; left:0; width:100%; height:100%;\"" +
                    s.substring(iframeStart + 7, iframeEnd) + "</div>" + s.substring(iframeEnd, s.length());
        }
        return s;
    }

    /**
     * Gives each WebView a client that routes links out of the page and shows the view once
     * loading ends. The settings fix the font size, skip the cache, enable JavaScript and turn off
     * long-press and focus.
     */
    private void setWebView(WebView webView) {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // tel: links open the same phone list dialog as the call button, ignoring the
                // number in the link. Links starting with http, including https, open in an
                // external viewer. mailto: links become a send intent addressed to the stripped
                // address.
                if (url.startsWith("tel:")) {
                    handled = true;
                    showPhoneDialog();
                } else if (url.startsWith("http")) {
                    handled = true;
                    view.getContext().startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (url.startsWith("mailto:")) {
                    handled = true;
                    String s = url.replaceFirst("mailto:","").trim();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{s});
                    startActivity(i);
                } else {
                    // Returning false lets the WebView load any other scheme itself.
                    handled = false;
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Makes the view visible once its page has finished loading.
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
            }
        };
        webView.getSettings().setDefaultFontSize(14);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setLongClickable(false);
        webView.setFocusable(false);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Lists every phoneAddress entry through PhoneListAdapter. Picking one starts ACTION_DIAL with
     * a tel: URI, which opens the dialer with the number filled in but does not place the call.
     */
    private void showPhoneDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                ActionDetailActivity.this, R.style.MyAlertDialogStyle);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getString(R.string.call_number));
        final PhoneListAdapter pla = new PhoneListAdapter(ActionDetailActivity.this, phoneAddress);
        builderSingle.setNegativeButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
        });

        builderSingle.setAdapter(pla, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + pla.getItem(which).getPhone()));
                startActivity(intent);
            }
        });
        builderSingle.show();
    }

    private void showSiteDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                ActionDetailActivity.this, R.style.MyAlertDialogStyle);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getString(R.string.go_to_site));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1) {
            // Overridden only to give each row the drawer item selector as its background.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setBackgroundResource(R.drawable.drawer_item_selector);
                return view;
            }
        };
        // If the JSON cannot be parsed, the stack trace is printed and the dialog opens with an
        // empty list.
        try {
            JSONArray sitesJson = new JSONArray(action.getSite());
            String[] sitesStr = new String[sitesJson.length()];
            for (int i = 0; i < sitesJson.length(); i++) {
                sitesStr[i] = sitesJson.getJSONObject(i).getString("value");
                if (sitesStr[i].contains("://")) {
                    sitesStr[i] = sitesStr[i].substring(sitesStr[i].indexOf("://") + 3);
                }
            }
            for (String site : sitesStr) {
                arrayAdapter.add(site);
            }
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
        }
        builderSingle.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String site = arrayAdapter.getItem(which);
                if (!site.contains("http")) {
                    site = "http://".concat(site);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(site));
                startActivity(browserIntent);
            }
        });
        builderSingle.show();
    }

    /**
     * Requests a static map sized to the screen width with a 5:12 height ratio. At 1080 px the
     * width is over 640, so it becomes 540 at scale 2, with a height of 5*540/12 = 225. At 600 px
     * the scale stays 1 and the height is 250.
     */
    private void showStaticMap() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int scale = 1;
        if (width > 640) { width = width / 2; scale = 2; }
        int height = (5 * width) / 12;
        String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?" +
                "scale=" + scale + "&size=" + width + "x" + height +
                "&markers=scale:2|icon:http://goo.gl/0k4K8Y";

        // Appends each address as a '|'-separated "lat,lng" pair to the markers parameter, so
        // every location gets the same marker; Picasso then loads the image into actionMap.
        for (int i = 0; i < addresses.size(); i++) {
            mapUrl += "|" + addresses.get(i).getLatitude() + "," + addresses.get(i).getLongitude();
        }
        Picasso.with(this).load(mapUrl).into(actionMap);
    }

    /**
     * Moves the image container at half the scroll speed for a parallax effect. The threshold is
     * the slider height minus the toolbar height: with 600 and 150, a scroll past 450 switches the
     * toolbar.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        imgContainer.setTranslationY(y * 0.5F);
        if ((imageSlider.getHeight() - toolbar.getHeight()) < y) {
            if (toolbarTransparent) {
                // In landscape the toolbar slides up out of view. In portrait the background
                // cross-fades to solid and the offer name appears as the title.
                if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toolbar.animate().translationY(-toolbar.getHeight());
                } else {
                    transition.startTransition(duration);
                    toolbarTitle.setText(action.getOfferName());
                }
                toolbarTransparent = false;

            }
        } else {
            // Scrolling back above the threshold undoes the same change: the toolbar slides back,
            // or the fade reverses and the title is cleared.
            if (!toolbarTransparent) {
                if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toolbar.animate().translationY(0);
                } else {
                    transition.reverseTransition(duration);
                    toolbarTitle.setText("");
                }
                toolbarTransparent = true;
            }
        }
    }

    /**
     * Opens the full-screen gallery with every image URL and the tapped page, so it can start at
     * that page.
     */
    @Override
    public void onImageClicked(View view, int position) {
        Intent intent = new Intent(ActionDetailActivity.this, ImageGalleryActivity.class);
        intent.putStringArrayListExtra("IMAGE_URLS", images);
        intent.putExtra("SLIDER_POS", position);
        startActivity(intent);
    }

    /**
     * Fetches the action's node JSON in the background, then parses it on the main thread, stores
     * details and coupons through DBHelper and renders with showActionInfo.
     */
    private class LoadActionDetails extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Cancelling the progress dialog, with the back key since outside touches are ignored,
            // closes the whole screen, because nothing can be shown without details.
            dialog = new ProgressDialog(ActionDetailActivity.this);
            dialog.setMessage(res.getString(R.string.login_loading));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Uses the access token, falling back to the request token when it is empty. The
            // signature is computed over the token followed by the nonce and sent with both as
            // query parameters.
            String token = SharedPrefUtil.getAccessTokenFromShared(ActionDetailActivity.this);
            if (token.isEmpty()) {
                token = SharedPrefUtil.getRequestTokenFromShared(ActionDetailActivity.this);
            }
            String nonce = NetworkUtil.generateNonce();
            String signature = NetworkUtil.computeSignature(ActionDetailActivity.this,
                    token + nonce);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("TOKEN", token)
                    .appendQueryParameter("YOO_NONCE", nonce)
                    .appendQueryParameter("YOO_SIGNATURE", signature);
            String query = builder.build().getEncodedQuery();

            String s;
            try {
                // An IOException becomes an empty result, so onPostExecute goes on to the JSON
                // parsing step.
                s = NetworkUtil.sendGetRequest(domainUrl + "yoo/node/" +
                        actionId + "?" + query);
            } catch (IOException e) {
                e.printStackTrace();
                s = "";
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            // A response containing "Invalid" ends the screen before any parsing.
            if (result.contains("Invalid")) {
                sendErrorAndFinish("invalid response");
                dialog.dismiss();
                return;
            }
            try {
                // Each field has its own try block. A failure is reported through
                // sendErrorAndFinish and parsing continues, since finish() only asks for the
                // activity to close. Drupal-style fields keep their values in an "und" array.
                JSONObject resultJson = new JSONObject(result);
                String worktime = "", siteInfo = "", supplierInfo = "",
                        features = "", terms = "";
                String phones = "";
                JSONArray couponNames = null, couponEntryPrice = null,
                        couponDiscount = null, couponsPriceWithDiscount = null, couponPrices = null;

                String phone = "";
                List<String> phonesList = new ArrayList<>();
                try {
                    // Phones are matched to the static addresses list by index, and each one is
                    // saved to the database as soon as it is set.
                    JSONArray actionAddressesArray = resultJson.getJSONObject("field_action_gmap").getJSONArray("und");
                    for (int i = 0; i < actionAddressesArray.length(); i++) {
                        try {
                            phone = actionAddressesArray.getJSONObject(i).getString("phone");
                        } catch (JSONException phoneError) {
                            phoneError.printStackTrace();
                            sendErrorAndFinish("phone of address no: " + i);
                        }
                        addresses.get(i).setPhone(phone);
                        dbHelper.addAddressPhone(addresses.get(i));
                    }


                } catch (JSONException addressError) {
                    addressError.printStackTrace();
                    sendErrorAndFinish("addresses");
                }

                try {
                    // get() throws when the key is missing, which lands in the catch. A value
                    // present but not a JSON object is skipped, and phones stays empty.
                    if (resultJson.get("field_action_phone") instanceof JSONObject) {
                        JSONArray actionPhonesArray = resultJson.getJSONObject("field_action_phone").getJSONArray("und");
                        for (int i = 0; i < actionPhonesArray.length(); i++) {
                            phone = actionPhonesArray.getJSONObject(i).getString("value");
                            // Splits comma-joined numbers and trims them. The LinkedHashSet then
                            // drops duplicates while keeping first-seen order, and the join leaves
                            // a trailing '|'. For ["111, 222", "111"] the result is "111|222|".
                            if (phone.contains(", ")) {
                                String[] numbers = phone.split(",");
                                for (String number : numbers) {
                                    phonesList.add(number.replaceAll("^\\s+|\\s+$", ""));
                                }
                            } else {
                                phonesList.add(phone);
                            }
                        }
                        ArrayList<String> newPhonesList = new ArrayList<>(new LinkedHashSet<>(phonesList));
                        for (String s : newPhonesList) { phones = phones.concat(s.concat("|")); }
                    }
                } catch (JSONException phonesError) {
                    phonesError.printStackTrace();
                    sendErrorAndFinish("phone of action");
                }

                try {
                    // The site is kept as raw JSON array text, which showSiteDialog parses again
                    // later.
                    if (resultJson.get("field_action_site") instanceof JSONObject) {
                        siteInfo = resultJson.getJSONObject("field_action_site").
                                getJSONArray("und").toString();
                    }
                } catch (JSONException siteError) {
                    siteError.printStackTrace();
                    sendErrorAndFinish("web site");
                }

                try {
                    // The first value of this field becomes the work time text.
                    if (resultJson.get("field_action_mail") instanceof JSONObject) {
                        worktime = resultJson.getJSONObject("field_action_mail").
                                getJSONArray("und").getJSONObject(0).getString("value");
                    }
                } catch (JSONException workError) {
                    workError.printStackTrace();
                    sendErrorAndFinish("work schedule");
                }

                try {
                    supplierInfo = resultJson.getJSONObject("field_action_suplier_info").
                            getJSONArray("und").getJSONObject(0).getString("safe_value");
                } catch (JSONException supplierError) {
                    supplierError.printStackTrace();
                    sendErrorAndFinish("supplier info");
                }

                try {
                    // All "value" entries are joined without any separator into one HTML string;
                    // terms below are built the same way.
                    JSONArray actionFeaturesArray = resultJson.getJSONObject("field_action_features").
                            getJSONArray("und");
                    for (int i = 0; i < actionFeaturesArray.length(); i++) {
                        features += actionFeaturesArray.getJSONObject(i).getString("value");
                    }
                } catch (JSONException featuresError) {
                    featuresError.printStackTrace();
                    sendErrorAndFinish("features");
                }

                try {
                    JSONArray actionTermsArray = resultJson.getJSONObject("field_action_terms").
                            getJSONArray("und");
                    for (int i = 0; i < actionTermsArray.length(); i++) {
                        terms += actionTermsArray.getJSONObject(i).getString("value");
                    }
                } catch (JSONException termsError) {
                    termsError.printStackTrace();
                    sendErrorAndFinish("terms");
                }

                // Copies the parsed strings into the cached action object before it is stored and
                // rendered.
                action.setTelephone(phones);
                action.setSite(siteInfo);
                action.setWorkTime(worktime);
                action.setSupplierInfo(supplierInfo);
                action.setFeatures(features);
                action.setTerms(terms);

                // Coupon names and coupon prices are required: without them the dialog is
                // dismissed and parsing stops, so nothing is stored. The service price, discount
                // and discounted price arrays are optional and stay null when absent.
                try {
                    couponNames = resultJson.getJSONObject("field_action_cupon_name")
                            .getJSONArray("und");
                } catch (JSONException couponNamesError) {
                    couponNamesError.printStackTrace();
                    sendErrorAndFinish("coupon names");
                    dialog.dismiss();
                    return;
                }
                try {
                    if (resultJson.get("field_action_service_price") instanceof JSONObject) {
                        couponEntryPrice = resultJson.getJSONObject("field_action_service_price")
                                .getJSONArray("und");
                    }
                } catch (JSONException servicePriceError) {
                    servicePriceError.printStackTrace();
                    sendErrorAndFinish("service prices");
                }

                try {
                    if (resultJson.get("field_action_discount") instanceof JSONObject) {
                        couponDiscount = resultJson.getJSONObject("field_action_discount").
                                getJSONArray("und");
                    }
                } catch (JSONException discountError) {
                    discountError.printStackTrace();
                    sendErrorAndFinish("discounts");
                }

                try {
                    if (resultJson.get("field_action_with_discount_price") instanceof JSONObject) {
                        couponsPriceWithDiscount = resultJson.getJSONObject("field_action_with_discount_price").
                                getJSONArray("und");
                    }
                } catch (JSONException priceWithDiscountError) {
                    priceWithDiscountError.printStackTrace();
                    sendErrorAndFinish("prices with discounts");
                }

                try {
                    couponPrices = resultJson.getJSONObject("field_action_cupon_price").
                            getJSONArray("und");
                } catch (JSONException couponPriceError) {
                    couponPriceError.printStackTrace();
                    sendErrorAndFinish("coupon prices");
                    dialog.dismiss();
                    return;
                }

                CouponModel coupon;
                // One coupon per name. Each optional array is read at the same index i, and its
                // setter is skipped when that array is null.
                for (int i = 0; i < couponNames.length(); i++) {
                    coupon = new CouponModel();
                    coupon.setActionId(actionId);
                    try {
                        coupon.setOfferName(couponNames.getJSONObject(i).getString("value"));
                    } catch (JSONException nameError) {
                        nameError.printStackTrace();
                        sendErrorAndFinish("coupon name no: " + (i + 1));
                    }

                    if(couponEntryPrice != null) {
                        try {
                            coupon.setServicePrice(couponEntryPrice.getJSONObject(i).getInt("value"));
                        } catch (JSONException servicePriceError) {
                            servicePriceError.printStackTrace();
                            sendErrorAndFinish("coupon service price no: " + (i + 1));
                        }
                    }
                    if(couponDiscount != null) {
                        try {
                            coupon.setDiscount(couponDiscount.getJSONObject(i).getInt("value"));
                        } catch (JSONException discountError) {
                            discountError.printStackTrace();
                            sendErrorAndFinish("coupon discount no: " + (i + 1));
                        }
                    }
                    if(couponsPriceWithDiscount != null) {
                        try {
                            coupon.setPriceWithDiscount(couponsPriceWithDiscount.getJSONObject(i).getInt("value"));
                        } catch (JSONException priceWithDiscountError) {
                            priceWithDiscountError.printStackTrace();
                            sendErrorAndFinish("coupon price with discount no: " + (i + 1));
                        }
                    }

                    try {
                        coupon.setPriceCoupon(couponPrices.getJSONObject(i).getInt("value"));
                    } catch (JSONException couponPriceError) {
                        couponPriceError.printStackTrace();
                        sendErrorAndFinish("coupon price no: " + (i + 1));
                    }
                    coupons.add(coupon);
                }
                // Stores details and coupons together, then renders. showActionInfo reads the
                // coupons list filled by this loop.
                dbHelper.addActionDetailsAndCoupons(action, coupons);
                showActionInfo();
            } catch (JSONException failure) {
                failure.printStackTrace();
                sendErrorAndFinish("general error ");
            }
            // Early-return paths dismiss the dialog themselves; this covers the normal path and
            // the general-error path.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reports a non-fatal exception tagged with the action id and the failing step, shows a long
     * error toast, and closes the screen.
     */
    private void sendErrorAndFinish(String error) {
        t.send(new HitBuilders.ExceptionBuilder()
                .setDescription("Error in Action: " + actionId + "- " + error)
                .setFatal(false)
                .build());
        new MyToaster(this, MyToaster.INFO, Toast.LENGTH_LONG,
                res.getString(R.string.error_in_action), 0, 0).showToast();
        finish();
    }

    /**
     * Downloads the action's picture XML, selected by id, and parses it with SAX. Each image
     * element's text becomes a URL in both imageList and images, and the list goes to the database
     * when pictures closes. onPostExecute then marks images loaded and fills the slider.
     */
    private void loadActionImages() {
        new AsyncTask<Void, Void, String>() {

            final List<PictureModel> imageList = new ArrayList<>();

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    BufferedReader br = RefreshDBfromXML.getXmlFromUrl(
                            getResources().getString(R.string.xml_url)+"?id="+actionId);
                    InputSource is = new InputSource(br);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // With namespace awareness on, the parser fills localName, which the handler
                    // compares against.
                    factory.setNamespaceAware(true);
                    SAXParser sp = factory.newSAXParser();
                    XMLReader reader = sp.getXMLReader();
                    DefaultHandler handler = new DefaultHandler() {
                        StringBuilder builder;
                        PictureModel image = null;

                        @Override
                        public void startElement(String uri, String localName,
                                                 String qName, Attributes attributes)
                                throws SAXException {

                            // The buffer is reset at every element start, so an image URL holds
                            // only its own text. characters can arrive in several chunks, so they
                            // are appended rather than assigned.
                            builder = new StringBuilder();
                            if (localName.equals("image")) {
                                image = new PictureModel();
                            }
                        }

                        @Override
                        public void endElement(String uri, String localName, String qName)
                                throws SAXException {
                            if (localName.equalsIgnoreCase("image")) {
                                String url = builder.toString();
                                image.setImageUrl(url);
                                image.setActionId(actionId);
                                imageList.add(image);
                                images.add(url);

                            } else if (localName.equalsIgnoreCase("pictures")) {
                                // Inserts the collected images in one batch when the enclosing
                                // pictures element ends.
                                dbHelper.insertImages(imageList);
                            }
                        }

                        @Override
                        public void characters(char[] ch, int start, int length)
                                throws SAXException {
                            builder.append(ch, start, length);
                        }
                    };

                    reader.setContentHandler(handler);
                    reader.parse(is);
                } catch (Exception error) {
                    msg = "action images";
                    error.printStackTrace();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (!msg.isEmpty()) {
                    sendErrorAndFinish(msg);
                    return;
                }
                dbHelper.setImagesLoaded(actionId);
                showSliderImages(images);
            }
        }.execute();
    }

    /**
     * After a payment screen has been opened, a success starts the app-rating check, sends an
     * event valued at the clicked coupon's price and shows a success toast; any other outcome
     * shows a failure toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (paymentOpened) {
            if (isPaymentSuccess) {
                AppRater.app_launched(this);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action details")
                        .setAction("Payment Success")
                        .setLabel("Action: " + actionId + " Coupon: " + (clickedCouponPosition + 1))
                        .setValue(coupons.get(clickedCouponPosition).getPriceCoupon())
                        .build());
                new MyToaster(this, 1, 1,
                        res.getString(R.string.pay_success), 0, 0).showToast();
                isPaymentSuccess = false;
            } else {
                new MyToaster(this, 2, 0,
                        res.getString(R.string.pay_fail), 0, 0).showToast();
            }
            paymentOpened = false;
        }
    }

    /**
     * Search results for this activity arrive here. setIntent makes getIntent return the new
     * intent, which handleIntent may then reuse.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A query longer than 30 characters with exactly one match relaunches this screen for that
     * action, reusing the current intent with a new ACTION_ID, and closes this one. No match shows
     * the no-result toast. Otherwise the query goes to PagerActivity's static fields with no
     * trimming, and closing this screen returns there.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            List<ActionsModel> searchlist = dbHelper.searchActions(query);
            Log.w("search", "search found: " + searchlist.size());

            if (query.length() > 30 && searchlist.size() == 1) {
                suggestions.saveRecentQuery(query, null);
                Intent thisIntent = getIntent();
                thisIntent.putExtra("ACTION_ID", searchlist.get(0).getActionId());
                startActivity(thisIntent);
                finish();
            } else if (searchlist.size() == 0) {
                noResultAlert(query);
            } else {
                PagerActivity.searchQuery = query;
                PagerActivity.searchTrimmed = 0;
                finish();
            }
        }
    }

    /**
     * Hides the toolbar title while the search field is open and shows it again on close.
     * Returning false from onClose keeps the default closing behaviour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_detail, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        ImageView searchIcon = (ImageView)searchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.search_white);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                toolbarTitle.setVisibility(View.VISIBLE);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (s.length() < 3) {
                    new MyToaster(ActionDetailActivity.this, MyToaster.ERROR, Toast.LENGTH_SHORT,
                            getString(R.string.at_least_3),0, 0, searchView).showToast();
                    return true;
                } else if (dbHelper.isSearchEmpty(s)) {
                    if (dbHelper.isSearchEmpty(s.substring(0, s.length() - 1))) {
                        if (!dbHelper.isSearchEmpty(s.substring(0, s.length() - 2))) {
                            // Cutting two characters is accepted only for queries longer than 3.
                            // For "abc" with a match only for "a", the no-result toast is shown
                            // instead.
                            if (s.length() > 3) {
                                PagerActivity.searchQuery = s;
                                PagerActivity.searchTrimmed = 2;
                                finish();
                            } else {
                                noResultAlert(s);
                            }
                        } else {
                            noResultAlert(s);
                        }
                    } else {
                        PagerActivity.searchQuery = s;
                        PagerActivity.searchTrimmed = 1;
                        finish();
                    }
                } else {
                    PagerActivity.searchQuery = s;
                    PagerActivity.searchTrimmed = 0;
                    finish();
                }
                // Saved to recent suggestions on every path past the length check, including
                // no-result cases. Returning true marks the submit as handled, so the search view
                // sends no search intent of its own.
                suggestions.saveRecentQuery(s, null);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return true;
    }

    /**
     * Logs the failed query as an analytics event and shows it in an error toast after the
     * no-result text.
     */
    private void noResultAlert(String search) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Action Details")
                .setAction("Search button")
                .setLabel("No result: " + search)
                .build());
        new MyToaster(ActionDetailActivity.this, MyToaster.ERROR, Toast.LENGTH_SHORT,
                res.getString(R.string.no_search_result) + search,0, 0).showToast();
    }

    /**
     * My cabinet opens UserActivity directly when logged in, otherwise goes through login with
     * MY_COUPONS_REQUEST. The home button finishes the screen and still passes the item to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.my_cabinet) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Action details")
                    .setAction("My coupons button")
                    .setLabel("Toolbar menu")
                    .build());
            if (userLoggedIn) {
                Intent intent = new Intent(ActionDetailActivity.this, UserActivity.class);
                startActivity(intent);
            } else {
                Intent loginIntent = new Intent(ActionDetailActivity.this, LoginPager.class);
                startActivityForResult(loginIntent, MY_COUPONS_REQUEST);
            }
            handled = true;
        } else {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
