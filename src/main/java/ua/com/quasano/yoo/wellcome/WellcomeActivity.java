/*
 * Runs the first-launch tutorial: a ViewPager of text pages over a stack of phone screenshots, a
 * row of page dots, and a start button shown on the last page. Paging forward fades out the top
 * screenshot to reveal the one beneath it, paging back fades it in again, and the dots follow the
 * current page. Closing, by the button or by Back, stores "skipTutorial" in the shared
 * preferences. It then zooms the logo and ripple toward the center and finishes the activity when
 * the logo animation ends.
 */
package ua.com.quasano.yoo.wellcome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.com.quasano.yoo.R;

public class WellcomeActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private List<ImageView> dots;
    private List<ImageView> phoneViews;
    private ImageView logo;
    private ImageView ripple;
    private Button startYoo;
    /**
     * Its length sets how many dots and screenshots are built and which page is last; it stays
     * open for the activity's life and is recycled in onDestroy.
     */
    private TypedArray phoneImages;

    /**
     * Previous page index, compared in onPageSelected to tell forward paging from backward paging.
     */
    private int lastPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellcome);

        mViewPager = (ViewPager) findViewById(R.id.msgPager);
        logo = (ImageView) findViewById(R.id.logo);
        ripple = (ImageView) findViewById(R.id.ripple);
        startYoo = (Button) findViewById(R.id.startYoo);
        startYoo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        String[] myResArray = getResources().getStringArray(R.array.tutorial_messages);
        List<String> messages = Arrays.asList(myResArray);
        phoneImages = getResources().obtainTypedArray(R.array.tutorial_images);

        WellcomeSliderAdapter wsa = new WellcomeSliderAdapter(this, messages);
        mViewPager.setAdapter(wsa);

        // Both builders read phoneImages, so it must be obtained first; selectDot(0) then marks
        // the first page, which the pager shows at start.
        addDots();
        addPhoneViews();
        selectDot(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        phoneImages.recycle();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        //saving preference
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skipTutorial", true);
        // apply writes asynchronously, so closing does not wait on the disk.
        editor.apply();

        logo.setVisibility(View.VISIBLE);
        // The logo is made visible so its zoom can be seen; the activity finishes only after the
        // logo animation ends.
        moveViewToScreenCenter(logo, ripple);
    }

    public void addDots(){
        dots = new ArrayList<>();
        LinearLayout dotsLayout = (LinearLayout)findViewById(R.id.dots);

        for (int i = 0; i < phoneImages.length(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_empty_18dp));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(10, 0, 10, 0);

            dotsLayout.addView(dot, params);
            dots.add(dot);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(lastPosition < position) {
                    // phoneViews holds the screenshots in reverse, so index n − p is screenshot p
                    // − 1, the page just left; with three images, moving from page 0 to page 1
                    // fades out phoneViews[2], which is image 0 on top, and reveals image 1.
                    imageFadeOut(phoneImages.length() - position);
                } else {
                    // Going back to page p fades in phoneViews[n − p − 1], which is screenshot p;
                    // with three images, returning from page 1 to page 0 fades phoneViews[2],
                    // image 0, back in.
                    imageFadeIn(phoneImages.length() - (position + 1));
                }
                if(position == phoneImages.length() - 1)
                    startYoo.setVisibility(View.VISIBLE);
                else
                    startYoo.setVisibility(View.GONE);
                selectDot(position);
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addPhoneViews() {
        phoneViews = new ArrayList<>();
        RelativeLayout phonesFrameLayout = (RelativeLayout) findViewById(R.id.pagerPhones);

        float scale = getResources().getDisplayMetrics().density;
        // 160 dp in pixels, used as each screenshot's bottom margin; at density 2.0 it is 320 px.
        int bottomPadding = (int) (160 * scale + 0.5f); //convert 160dp to px

        // Screenshots are added from last to first, so screenshot 0 is added last and drawn on
        // top, and phoneViews.get(k) holds screenshot n − 1 − k.
        for (int i = phoneImages.length() - 1; i >= 0; i--) {
            ImageView phone = new ImageView(this);
            phone.setImageResource(phoneImages.getResourceId(i, -1));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            phone.setScaleType(ImageView.ScaleType.FIT_CENTER); //FIT_CENTER - fills the view, but not stretch it
            phone.setBackgroundResource(R.drawable.tutorial_phone_bg);
            params.setMargins(0, 0, 0, bottomPadding);

            phonesFrameLayout.addView(phone, params);
            phoneViews.add(phone);
        }
    }

    public void selectDot(int idx) {
        Resources res = getResources();

        for (int i = 0; i < phoneImages.length(); i++) {
            Drawable drawable = res.getDrawable(i == idx ? R.drawable.ic_circle_green_18dp
                    : R.drawable.ic_circle_empty_18dp);
            dots.get(i).setImageDrawable(drawable);
        }
    }

    private void imageFadeOut(int pos){
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(500);
        // fillAfter keeps the view transparent once the animation ends, since a view animation
        // does not change the view's real alpha.
        fadeOut.setFillAfter(true);

        phoneViews.get(pos).startAnimation(fadeOut);
    }

    private void imageFadeIn(int pos){
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);

        phoneViews.get(pos).startAnimation(fadeIn);
    }

    private void moveViewToScreenCenter( View logoView, View rippleView)
    {
        FrameLayout root = (FrameLayout) findViewById(R.id.rootLayout);
        int[] originalPos = new int[2];
        logoView.getLocationOnScreen(originalPos);

        // The top-left position that centers the logo in the root layout; the translation below
        // moves from the logo's current screen position to it.
        int xDest = (root.getMeasuredWidth() / 2) - (logoView.getMeasuredWidth() / 2);
        int yDest = (root.getMeasuredHeight() / 2) - (logoView.getMeasuredHeight() / 2);

        ScaleAnimation animScaleLogo = new ScaleAnimation(1f, 5f, 1f, 5f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animScaleLogo.setFillAfter(true);

        // The ripple grows to 25 times its size against the logo's 5, so it spreads across the
        // screen while the logo zooms.
        ScaleAnimation animScaleRipple = new ScaleAnimation(1f, 25f, 1f, 25f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animScaleRipple.setFillAfter(true);

        TranslateAnimation animTrans = new TranslateAnimation(0, xDest - originalPos[0], 0, yDest - originalPos[1]);
        animTrans.setFillAfter(true);

        AnimationSet animSetRipple = new AnimationSet(true);
        animSetRipple.setInterpolator(new MaterialInterpolator());
        animSetRipple.setDuration(600);
        animSetRipple.setFillEnabled(true);
        animSetRipple.setFillAfter(true);

        AnimationSet animSetLogo = new AnimationSet(true);
        animSetLogo.setInterpolator(new MaterialInterpolator());
        animSetLogo.setDuration(500);
        animSetLogo.setFillEnabled(true);
        animSetLogo.setFillAfter(true);

        animSetLogo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animSetLogo.addAnimation(animScaleLogo);
        animSetLogo.addAnimation(animTrans);
        animSetLogo.setInterpolator(new MaterialInterpolator());
        logoView.startAnimation(animSetLogo);

        animSetRipple.addAnimation(animScaleRipple);
        // The same translation object is added to both sets, so the ripple moves by the same
        // offset as the logo.
        animSetRipple.addAnimation(animTrans);
        rippleView.startAnimation(animSetRipple);
    }

    private class MaterialInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // 6t² − 8t³ + 3t⁴ gives 0 at t = 0 and 1 at t = 1, with zero slope at both ends, so
            // motion eases in and out; at t = 0.5 it gives 1.5 − 1 + 0.1875 = 0.6875.
            return (float) (6.0 * Math.pow(input, 2.0) - 8.0 * Math.pow(input, 3.0) + 3 * Math.pow(input, 4));
        }
    }
}
