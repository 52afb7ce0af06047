package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.TouchImageView;
import org.zenvevex.neshan.widget.ViewPagerIndicator.CirclePageIndicator;

/**
 * Shows a place's photos one page each, with the page dots below. The "lists" extra holds the
 * image ids of the place's details; each image loads from the same URL as the preview of the
 * detail sheet, through the disk cache, into a zoomable view.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The intent must carry extras. The list is read as put by putIntegerArrayList.
        List<Integer> images = getIntent().getExtras().getIntegerArrayList("lists");
        ViewPager viewPager = (ViewPager) findViewById(R.id.vpGallery);
        viewPager.setAdapter(new GalleryPagerAdapter(images));
        ((CirclePageIndicator) findViewById(R.id.circles)).setViewPager(viewPager);
    }

    /**
     * One TouchImageView per image id, made when the pager needs the page and dropped when it
     * leaves.
     */
    private class GalleryPagerAdapter extends PagerAdapter {
        private final List<Integer> images;

        GalleryPagerAdapter(List<Integer> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView imageView = new TouchImageView(GalleryActivity.this);
            // For example, id 42 gives ".../Image/42/getImage".
            String url = AppConfig.mediaUrl + "poi/Image/" + images.get(position) + "/getImage";
            ImageCache.getDiskCache(GalleryActivity.this).load(url).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
