/*
 * Shows the signed-in account's name and email and pages through its active passports, one
 * PassportFragment per passport. onCreate builds the views once; onStart runs after it and on
 * every return to the foreground, shows the spinner, and subscribes this activity to
 * ActivePassportManager.loadActivePassports through bindOnUI. onNext hands each list to
 * updatePassports, which refreshes the pager adapter, the "n/total" indicator and the empty view.
 * onError does the same with an empty list, and both it and onCompleted hide the spinner.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.PassportInfo;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.PassportFragment;
import com.pelvivio.passport.data.MobileUser;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;

public class AccountActivity extends BackActionBarActivity implements ViewPager.OnPageChangeListener
        , Observer<List<PassportInfo>> {
    private static final String TAG = AccountActivity.class.getSimpleName();

    private TextView mName;
    private TextView mEmail;
    private TextView mProgress;
    private TextView mIndicator;
    private View mEmptyView;

    private ViewPager mViewPager;
    private PassportPagerAdapter mPagerAdapter;

    @Override
    protected int getContentView() {
        return R.layout.activity_account;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        loadPassports();
    }

    private void initUi() {
        initBasicInfoUi();
        initPassportsUi();
    }

    private void initBasicInfoUi() {
        mName = (TextView) findViewById(R.id.account_info_name);
        mEmail = (TextView) findViewById(R.id.account_info_email);
        mIndicator = (TextView) findViewById(R.id.account_info_indicator);

        mProgress = (TextView) findViewById(R.id.spinner_progress);
        // The spinner text takes the configured theme color and starts hidden; loadPassports shows
        // it.
        mProgress.setTextColor(Configuration.getThemeColor(this));

        hideProgress();

        // With no stored account, the name and email views keep their layout text.
        MobileUser account = ActivePassportManager.getAccount(this);
        if (account != null) {
            String name = account.getFirstName() + " " + account.getLastName();
            if (mName != null && !TextUtils.isEmpty(name)) {
                mName.setText(name);
            }

            String email = account.getEmail();
            if (mEmail != null && !TextUtils.isEmpty(email)) {
                mEmail.setText(email);
            }
        }
    }

    private void initPassportsUi() {
        mPagerAdapter = new PassportPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.account_info_passports);
        if (mViewPager != null) {
            mViewPager.setAdapter(mPagerAdapter);
            // Keeps up to three pages on each side of the current one alive, so swiping among a
            // few passports does not rebuild them.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.addOnPageChangeListener(this);
        }

        mEmptyView = findViewById(R.id.empty_view);
        TextView emptyDesc = (TextView) mEmptyView.findViewById(R.id.empty_description);

        if (emptyDesc != null) {
            emptyDesc.setText(R.string.signin_passport_empty_description);
        }
    }

    private void loadPassports() {
        // Each onStart reloads, so a list changed elsewhere shows up when the user returns; the
        // spinner stays up until onCompleted or onError.
        showProgresss();
        Observable<List<PassportInfo>> observable = ActivePassportManager.loadActivePassports(getApplicationContext());
        bindOnUI(observable).subscribe(this);
    }

    public void showProgresss() {
        if (mProgress != null && !mProgress.isShown()) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShown()) {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void updatePassports(List<PassportInfo> passportInfoList) {
        // A null list, as passed by onError, is treated as empty, so the empty view appears and
        // the indicator hides.
        if (passportInfoList == null) {
            passportInfoList = new ArrayList<>();
        }

        if (mPagerAdapter != null) {
            mPagerAdapter.setData(passportInfoList);
            mPagerAdapter.notifyDataSetChanged();

            // The pager keeps its page across a reload, within the new count.
            updateIndicator(mViewPager != null ? mViewPager.getCurrentItem() : 0);

            if (passportInfoList.isEmpty()) {
                showEmptyView();
            } else {
                hideEmptyView();
            }
        }
    }

    private void showEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows position+1 over the total only when there are two or more passports, e.g. position 1
     * of 3 reads "2/3"; with 0 or 1, the text is cleared and the view hidden.
     */
    private void updateIndicator(int positionFromZero) {
        if (mIndicator != null && mPagerAdapter != null) {
            int total = mPagerAdapter.getCount();

            if (total > 1) {
                mIndicator.setText((positionFromZero + 1) + "/" + total);
                if (!mIndicator.isShown()) {
                    mIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                mIndicator.setText("");
                if (mIndicator.isShown()) {
                    mIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCompleted() {
        hideProgress();
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "error: ", e);

        // A failed load clears the pager rather than keeping the previous passports.
        updatePassports(null);
        hideProgress();
    }

    @Override
    public void onNext(List<PassportInfo> passportInfoList) {
        updatePassports(passportInfoList);
    }

    /**
     * Every page counts as changed on notifyDataSetChanged, so each reload rebuilds the pages
     * from the new list.
     */
    private static class PassportPagerAdapter extends FragmentStatePagerAdapter {
        private List<PassportInfo> mData = new ArrayList<>();

        PassportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment from the list item at this position; position stays below
            // getCount, the current list size.
            return PassportFragment.newInstance(mData.get(position));
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Keeps the given list itself without copying; callers must follow with
         * notifyDataSetChanged, as updatePassports does, for the pager to see it.
         */
        public void setData(List<PassportInfo> data) {
            this.mData = data;
        }
    }
}
