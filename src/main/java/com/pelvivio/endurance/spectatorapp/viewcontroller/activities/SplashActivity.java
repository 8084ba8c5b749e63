/*
 * Shows a full-screen splash image, starts loading the application config, and opens the home
 * screen once the config is ready. onCreate decodes the image, calls initConfig on the config
 * manager singleton and posts a three-second delay. Only after that delay is a load listener
 * registered and the progress bar shown. When the manager reports completion, the weakly held
 * listener calls startHomeActivity, which unregisters the listener, launches HomeActivity and
 * finishes the splash. onDestroy cancels the pending delay and unregisters any listener, so a
 * destroyed splash cannot launch the home screen.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvivio.endurance.spectatorapp.EventApp;
import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.applicationConfig.ApplicationConfigManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    //Reference resolution of the splash image
    private static final int IMAGE_WIDTH = 1242;
    private static final int IMAGE_HEIGHT = 2208;
    private static final int IMAGE_COUNT = 1;
    private static final long START_HOME_DELAY_TIME = DateUtils.SECOND_IN_MILLIS * 3;
    /**
     * Holds one drawable id per image slot, indexed by the loop counter in loadSplashImage; the
     * static block fills the single slot.
     */
    private static int[] sSplashResourceArray = new int[IMAGE_COUNT];

    static {
        sSplashResourceArray[0] = R.drawable.splash;
    }

    /**
     * Set only once the delay has run, so it stays null if the activity is destroyed earlier;
     * onDestroy checks for that.
     */
    private ApplicationConfigureListener mApplicationConfigureListener;
    private ProgressBar mProgressBar;
    /**
     * Created on the main thread, so posted work runs there and can touch views.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        showTransparentStatusAndNavigationBar();
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden during the fixed delay and shown only while waiting on the config after it.
        mProgressBar.setVisibility(View.INVISIBLE);
        loadSplashImage();
        // The application context is passed, so the singleton is not handed this activity.
        ApplicationConfigManager.getInstance().initConfig(getApplicationContext());
        DelayStartHomeActivity();
    }

    @Override
    protected void onDestroy() {
        // A splash screen left before the config arrived, for example with Back, opens no home screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mApplicationConfigureListener != null) {
            ApplicationConfigManager.getInstance().unRegisterConfigLoadListener(mApplicationConfigureListener);
        }
        super.onDestroy();
    }

    /*
    Supports multiple images as background.
     */
    private void loadSplashImage() {
        LinearLayout imageContainer = (LinearLayout) findViewById(R.id.splash_linear_layout);
        int scale = getImageScale(IMAGE_WIDTH, IMAGE_HEIGHT);
        for (int i = 0; i < IMAGE_COUNT; i++) {
            ImageView imageView = new ImageView(this);
            // Each image gets weight 1, so with several images the container divides its space
            // equally among them.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f));
            // FIT_XY stretches the bitmap to fill the view exactly, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            loadImage(i, imageView, scale);
            imageContainer.addView(imageView);
        }
    }

    private int getImageScale(int imageWidth, int imageHeight) {
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Point screenPoint = new Point();
        wm.getDefaultDisplay().getSize(screenPoint);
        // Integer division. On a 1080x1920 screen, 1242/1080 = 1 and 2208/1920 = 1. On a screen
        // larger than the image in a dimension, the ratio is 0.
        int widthScale = imageWidth / screenPoint.x;
        int heightScale = imageHeight / screenPoint.y;
        int scale;
        // The smaller ratio wins when it is at least 1; ties and zero ratios fall through to 1.
        // For a 400x1000 screen, widthScale is 3 and heightScale is 2, so 2 is returned.
        if (widthScale > heightScale && heightScale >= 1) {
            scale = heightScale;
        } else if (widthScale < heightScale && widthScale >= 1) {
            scale = widthScale;
        } else {
            scale = 1;
        }
        return scale;
    }

    private void loadImage(int i, ImageView imageView, int scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Pixels are decoded, not just the dimensions. inSampleSize 2 halves both width and
        // height, so a 1242x2208 file yields a 621x1104 bitmap with a quarter of the pixels.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 2;
        final EventApp app = (EventApp) this.getApplicationContext();
        // When the build config reports a simulator, RGB_565 is used: 2 bytes per pixel and no
        // alpha, half the memory of the default ARGB_8888.
        if (app.getBuildConfig().isOnSimulator()) {
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        // A splash.png in the app's private files directory takes precedence over the bundled
        // drawable; index i only selects the fallback resource.
        String fileName = getFilesDir() + "/splash.png";
        //loads SplashImage if it exists.
        File defaultSplashImage = new File(fileName);
        Bitmap btm;
        if (defaultSplashImage.exists()) {
            btm = BitmapFactory.decodeFile(fileName, opts);
        } else {
            btm = BitmapFactory.decodeResource(getResources(), sSplashResourceArray[i], opts);
        }
        imageView.setImageBitmap(btm);
    }

    private void showTransparentStatusAndNavigationBar() {
        //4.4 or bigger, show transparent statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // setFlags(flags, mask) turns on just that flag and leaves the other window flags
            // unchanged.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * The Handler is created on the main thread, so run() is posted back to the main looper after
     * the delay; onDestroy removes it.
     */
    private void DelayStartHomeActivity() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIsConfigReady();
            }
        }, START_HOME_DELAY_TIME);
    }

    private void checkIsConfigReady() {
        ApplicationConfigManager applicationConfigManager = ApplicationConfigManager.getInstance();
        // A fresh listener is made on each call; the field keeps it so startHomeActivity and
        // onDestroy can unregister the same instance.
        mApplicationConfigureListener = new ApplicationConfigureListener(this);
        applicationConfigManager.registerConfigLoadListener(mApplicationConfigureListener);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void startHomeActivity() {
        ApplicationConfigManager applicationConfigManager = ApplicationConfigManager.getInstance();
        // Unregistered before leaving, so the singleton manager holds no listener for a finished
        // activity.
        applicationConfigManager.unRegisterConfigLoadListener(mApplicationConfigureListener);
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        // finish removes the splash from the back stack, so Back from the home screen does not
        // return to it.
        finish();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity is reached only
     * through the weak reference.
     */
    private static class ApplicationConfigureListener implements ApplicationConfigManager.ApplicationConfigLoaderListener {
        private WeakReference<SplashActivity> mWeakMainActivity;

        public ApplicationConfigureListener(SplashActivity mainActivity) {
            mWeakMainActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void onLoadConfigComplete(ConfigEntity configEntity) {
            // Null once the activity has been collected; then completion is ignored and nothing is
            // started.
            SplashActivity mainActivity = mWeakMainActivity.get();
            if (mainActivity != null) {
                mainActivity.startHomeActivity();
            }
        }
    }
}
