/*
 * Shows a two-sided passport card and flips between its faces with a 3D animation. The front holds
 * a QR code and a summary, the back the full event and registration details. onFinishInflate finds
 * both faces and colours the card and labels from Configuration, then loads the flip animators and
 * wires both face buttons to toggleFlip. The faces swap in setRotationY when rotation is exactly
 * plus or minus 90 degrees. showPassportInfo copies a PassportInfo into the views, writing event
 * name, date and registration name to both faces.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.pojo.PassportInfo;
import com.squareup.picasso.Picasso;

public class PassportView extends CardView {

    /**
     * Fields ending in Summary sit on the front face; the others sit on the back.
     */
    private TextView mEventName;
    private TextView mEventNameSummary;
    private TextView mEventDate;
    private TextView mEventDateSummary;
    private TextView mEventLocation;
    private TextView mPriceType;
    private TextView mRegistrationName;
    private TextView mRegistrationNameSummary;
    private TextView mRegistrationCategory;

    private ImageView mQrCodeImage;
    private View mFrontView;
    private View mBackView;

    private View mDetailButton;
    private View mQrCodeButton;

    private Animator mFlipRightAnim;
    private Animator mFlipLeftAnim;

    /**
     * Read once in initUi and used for all later styling.
     */
    private int mFontColor;
    private int mThemeColor;

    public PassportView(Context context) {
        super(context);
    }

    public PassportView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Order matters: initAnim attaches listeners to mDetailButton and mQrCodeButton, which
        // initUi looks up, with no null check, so the layout must provide both buttons.
        initUi();
        initAnim();
    }

    private void initUi() {
        Context context = getContext();
        mFontColor = Configuration.getFontColor(context);
        mThemeColor = Configuration.getThemeColor(context);

        setCardBackgroundColor(mThemeColor);

        mFrontView = findViewById(R.id.passport_view_front);
        mBackView = findViewById(R.id.passport_view_back);

        initPassportFront(mFrontView);
        initPassportBack(mBackView);
    }

    private void initAnim() {
        // A larger camera distance flattens the perspective of rotations about the Y axis, so the
        // card is less distorted while flipping.
        float cameraRatio = getResources().getDimension(R.dimen.passport_camera_distance);
        setCameraDistance(cameraRatio);

        mFlipLeftAnim = AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_left);
        // Both animators target this view, so any rotationY they animate passes through the
        // setRotationY override below.
        mFlipLeftAnim.setTarget(this);
        mFlipRightAnim = AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_right);
        mFlipRightAnim.setTarget(this);

        mDetailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlip();
            }
        });

        mQrCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlip();
            }
        });
    }

    public void toggleFlip() {
        // A visible front flips left, anything else flips right; if the card is detached or an
        // ancestor is hidden, isPositive is false and the call flips right.
        if (isPositive()) {
            flipLeft();
        } else {
            flipRight();
        }
    }

    private void flipLeft() {
        // A tap during either running flip is ignored rather than queued or reversed.
        if (!isFlipping()) {
            mFlipLeftAnim.start();
        }
    }

    private void flipRight() {
        if (!isFlipping()) {
            mFlipRightAnim.start();
        }
    }

    private boolean isFlipping() {
        return mFlipLeftAnim.isRunning() || mFlipRightAnim.isRunning();
    }

    @Override
    public void setRotationY(float rotation) {
        // The check is exact: only 90 and -90 swap faces, the edge-on point where the switch
        // cannot be seen; a sequence of rotations that never hits those values leaves the old face
        // showing.
        if (Math.abs(rotation) == 90f) {
            switchFrontBack();
        }
        super.setRotationY(rotation);
    }

    public void switchFrontBack() {
        // The current face is read before changing it, so each call swaps: a front shown at 90
        // degrees becomes the back.
        if (isPositive()) { // show back card
            mFrontView.setVisibility(GONE);
            mBackView.setVisibility(VISIBLE);
        } else { // show front card
            mBackView.setVisibility(GONE);
            mFrontView.setVisibility(VISIBLE);
        }
    }

    public boolean isPositive() {
        // View.isShown also needs every ancestor visible and the view attached to a window, so
        // this can be false while the front's own visibility is VISIBLE.
        return mFrontView.isShown();
    }


    private void initPassportFront(View passportFront) {
        if (passportFront != null) {
            // The front starts visible and the back hidden (see initPassportBack), which fixes the
            // face shown before any flip.
            passportFront.setVisibility(VISIBLE);
            mQrCodeImage = (ImageView) passportFront.findViewById(R.id.passport_qr_code);
            TextView tv = (TextView) passportFront.findViewById(R.id.spinner_progress);
            if (tv != null) {
                // This spinner_progress text takes the theme colour, not the font colour used for
                // the other labels.
                tv.setTextColor(mThemeColor);
            }
            mDetailButton = passportFront.findViewById(R.id.passport_details_button);
            // mDetailButton is treated as a container: its direct TextView children take the font
            // colour.
            renderInfoStyle(mDetailButton);
            View summary = passportFront.findViewById(R.id.passport_summary);
            initPassportSummary(summary);
        }
    }

    private void initPassportSummary(View passportSummary) {
        if (passportSummary != null && passportSummary instanceof ViewGroup) {
            ViewGroup infoView = (ViewGroup) passportSummary;
            renderInfoStyle(infoView);
            mEventNameSummary = (TextView) infoView.findViewById(R.id.passport_summary_event_name);
            mEventDateSummary = (TextView) infoView.findViewById(R.id.passport_summary_event_date);
            mRegistrationNameSummary = (TextView) infoView.findViewById(R.id.passport_summary_registration_name);
        }
    }

    private void renderInfoStyle(View infoView) {
        if (infoView != null && infoView instanceof ViewGroup) {
            ViewGroup infoParentView = (ViewGroup) infoView;
            // Only direct children are recoloured; a TextView nested inside a LinearLayout child,
            // for example, keeps its colour.
            for (int i = 0; i < infoParentView.getChildCount(); i++) {
                View v = infoParentView.getChildAt(i);
                if (v != null && v instanceof TextView) {
                    ((TextView) v).setTextColor(mFontColor);
                }
            }
        }
    }

    private void initPassportBack(View passportBack) {
        if (passportBack != null) {
            passportBack.setVisibility(GONE);
            mQrCodeButton = passportBack.findViewById(R.id.passport_qr_button);
            renderInfoStyle(mQrCodeButton);
            View passportDetails = passportBack.findViewById(R.id.passport_details);
            initPassportDetails(passportDetails);
        }
    }

    private void initPassportDetails(View passportDetails) {
        if (passportDetails != null) {
            renderInfoStyle(passportDetails);

            mEventName = (TextView) passportDetails.findViewById(R.id.passport_event_name);
            mEventDate = (TextView) passportDetails.findViewById(R.id.passport_event_date);
            mEventLocation = (TextView) passportDetails.findViewById(R.id.passport_event_location);
            mPriceType = (TextView) passportDetails.findViewById(R.id.passport_price_type);
            mRegistrationName = (TextView) passportDetails.findViewById(R.id.passport_registration_name);
            mRegistrationCategory = (TextView) passportDetails.findViewById(R.id.passport_registration_category);
        }
    }


    public void showPassportInfo(PassportInfo passportInfo) {
        // A null PassportInfo leaves the card unchanged; each setter also ignores null or empty
        // strings, so an empty location, for example, leaves the last shown location in place.
        if (passportInfo != null) {
            setQrCodeUrl(passportInfo.getQrCodeUrl());
            setEventName(passportInfo.getEventName());
            setEventDate(passportInfo.getEventDate());
            setEventLocation(passportInfo.getEventLocation());
            setPriceType(passportInfo.getPriceType());
            setRegistrationName(passportInfo.getRegistrationName());
            setRegistrationCategory(passportInfo.getRegistrationCategory());
        }
    }

    private void setQrCodeUrl(String qrCodeUrl) {
        // Picasso loads the image asynchronously and sets it into the view when done; a null or
        // empty URL keeps the current image.
        if (mQrCodeImage != null && !TextUtils.isEmpty(qrCodeUrl)) {
            Picasso.with(getContext())
                    .load(qrCodeUrl)
                    .into(mQrCodeImage);
        }
    }

    /**
     * Event name, date and registration name are mirrored to the back details and the front
     * summary; each target is written only if it was found in the layout.
     */
    public void setEventName(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            if (mEventName != null)
                mEventName.setText(eventName);
            if (mEventNameSummary != null)
                mEventNameSummary.setText(eventName);
        }
    }

    public void setEventDate(String eventDate) {
        if (!TextUtils.isEmpty(eventDate)) {
            if (mEventDate != null)
                mEventDate.setText(eventDate);
            if (mEventDateSummary != null)
                mEventDateSummary.setText(eventDate);
        }
    }

    public void setEventLocation(String eventLocation) {
        if (mEventLocation != null && !TextUtils.isEmpty(eventLocation)) {
            mEventLocation.setText(eventLocation);
        }
    }

    public void setPriceType(String priceType) {
        if (mPriceType != null && !TextUtils.isEmpty(priceType)) {
            mPriceType.setText(priceType);
        }
    }

    public void setRegistrationName(String registrationName) {
        if (!TextUtils.isEmpty(registrationName)) {
            if (mRegistrationName != null)
                mRegistrationName.setText(registrationName);
            if (mRegistrationNameSummary != null)
                mRegistrationNameSummary.setText(registrationName);
        }
    }

    public void setRegistrationCategory(String registrationCategory) {
        if (mRegistrationCategory != null && !TextUtils.isEmpty(registrationCategory)) {
            mRegistrationCategory.setText(registrationCategory);
        }
    }

    /**
     * Null if the front face or its passport_qr_code view was not found.
     */
    public ImageView getQrCodeView(){
        return mQrCodeImage;
    }

}
