/*
 * Shows a swipeable pager of images from the IMAGE_URLS extra, opened at the SLIDER_POS index.
 */
package ua.com.quasano.yoo;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class ImageGalleryActivity extends AppCompatActivity {

    ViewPager imagePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        // With no extras, these defaults give an empty pager on the first page.
        ArrayList<String> images = new ArrayList<>();
        int position = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            images = extras.getStringArrayList("IMAGE_URLS");
            position = extras.getInt("SLIDER_POS");
        }

        imagePager = (ViewPager) findViewById(R.id.imageSlider);
        ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(this, images);
        imagePager.setAdapter(imageSliderAdapter);
        // Called after setAdapter so the pager has pages to move to.
        imagePager.setCurrentItem(position);

    }
}
