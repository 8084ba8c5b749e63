/*
 * Shows a swipeable list of photos passed in the starting intent, opening at a given position. The
 * title shows "@" followed by the owner of the visible photo and follows the pager as pages are
 * selected.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.InternetPagerAdapter;

import java.util.List;

public class IntagramDetailsActivity extends BackActionBarActivity {
    private List<PhotoEntity> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = (ViewPager) findViewById(R.id.instagram_details_pager);
        Intent intent = getIntent();
        if (intent != null) {
            // The photo list travels as a serialized "photo_data" extra; without it mData stays
            // null and the title is never set.
            mData = (List<PhotoEntity>) intent.getSerializableExtra("photo_data");
        }
        // The page to open defaults to 0 when "item_position" is absent.
        int itemPosition = getIntent().getIntExtra("item_position", 0);

        PagerAdapter adapter = new InternetPagerAdapter(this, mData);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(itemPosition);
        //keep the owner of the shown photo in the title
        viewPager.addOnPageChangeListener(getPageChangeListener());
        // Sets the title once for the starting page, because the listener only fires on later page
        // changes.
        setCurrentUsername(itemPosition);
    }

    @Override
    protected int getContentView() {
        return R.layout.instagram_details;
    }

    private void setCurrentUsername(int position) {
        if (mData != null) {
            // The position must be a valid index into mData; a null entry leaves the title
            // unchanged.
            PhotoEntity entity = mData.get(position);
            if (entity != null) {
                String username = "@" + entity.getOwner();
                setColorTitle(username, false);
            }
        }
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setCurrentUsername(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }
}
