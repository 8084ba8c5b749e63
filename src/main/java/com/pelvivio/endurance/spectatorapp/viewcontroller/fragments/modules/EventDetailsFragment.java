/*
 * Displays an event's date, location, description and details. On every start it shows a spinner
 * and subscribes itself to EventManager.loadEventDetails through bindOnUI. onNext renders the
 * downloaded entity. An error, or an IllegalArgumentException while rendering, falls back to an
 * Event built from the context alone. The spinner closes on completion or on error.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Event;
import com.pelvivio.endurance.spectatorapp.model.event.EventManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.EventDetailEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.BaseEventFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.EventWebViewClient;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;

import rx.Observer;

public class EventDetailsFragment extends BaseEventFragment implements Observer<EventDetailEntity> {
    private static final String TAG = EventDetailsFragment.class.getSimpleName();

    private final static String TEXT_HTML = "text/html";
    private final static String UTF_8 = "UTF-8";

    /**
     * Created in onCreateView, which runs before onStart, so loadContent can show it.
     */
    private SpinnerDialog mProgress;

    private Context mContext;

    private TextView mEventDate;
    private TextView mEventLocation;
    private WebView mEventDesc;
    private WebView mEventDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        View root = inflater.inflate(R.layout.fragment_event_details, container, false);

        mEventDate = (TextView) root.findViewById(R.id.event_date);
        mEventLocation = (TextView) root.findViewById(R.id.event_location);
        mEventDesc = (WebView) root.findViewById(R.id.event_desc);
        mEventDetails = (WebView) root.findViewById(R.id.event_details);

        mProgress = new SpinnerDialog(mContext);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the screen fetches the details again.
        loadContent();
    }

    private void loadContent() {
        mProgress.show();
        bindOnUI(EventManager.loadEventDetails(mContext)).subscribe(this);
    }

    private void showEvent(Event event) {
        String date = event.getDate();
        // Date and address may contain HTML markup, which Html.fromHtml turns into styled text.
        mEventDate.setText(Html.fromHtml(date));
        String address = event.getAddress();
        mEventLocation.setText(Html.fromHtml(address));
        // Description and details are HTML documents loaded into web views as UTF-8 text/html.
        mEventDesc.loadData(event.getDescription(), TEXT_HTML, UTF_8);
        mEventDetails.loadData(event.getDetail(), TEXT_HTML, UTF_8);
        // A single EventWebViewClient instance is shared by both web views.
        WebViewClient client = new EventWebViewClient();
        mEventDesc.setWebViewClient(client);
        mEventDetails.setWebViewClient(client);
    }

    private void showLocalEvent() {
        // Built without downloaded data, from the context only.
        showEvent(new Event(mContext));
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onCompleted() {
        hideProgress();
    }

    @Override
    public void onError(Throwable e) {
        // The fallback content is drawn before the spinner closes.
        showLocalEvent();
        hideProgress();
    }

    @Override
    public void onNext(EventDetailEntity data) {
        // Null data leaves the views unchanged, and the spinner stays until onCompleted.
        if (data != null) {
            Event event = new Event(mContext, data);
            try {
                showEvent(event);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
                showLocalEvent();
            }
        }
    }
}
