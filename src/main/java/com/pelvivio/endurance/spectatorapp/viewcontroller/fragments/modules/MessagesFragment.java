/*
 * Shows an inbox of rich notifications as a list, newest at the top. Each start runs
 * GetRNInboxTask. The task downloads the message list and writes it into the local notification
 * database. It then rereads every stored row on a background thread and hands trimmed copies to
 * the UI thread, where they replace the static rnList. The adapter, the click handler and the
 * delete menu all index rnList in reverse. A failed download posts an OfflineEvent on the RxBus,
 * and the subscription held until stop turns it into a throttled snackbar. The HomeActivity host
 * refreshes its unread state after a load, after returning from a message and after a delete.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.FlurryManager;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyManager;
import com.pelvivio.endurance.spectatorapp.model.internet.RestError;
import com.pelvivio.endurance.spectatorapp.model.xtify.HttpHelper;
import com.pelvivio.endurance.spectatorapp.model.xtify.NotificationDBA;
import com.pelvivio.endurance.spectatorapp.model.xtify.RichNotification;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.MessageDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.snackbar.TSnackbar;
import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;
import com.flurry.android.FlurryAgent;
import com.xtify.sdk.NotificationsUtility;
import com.xtify.sdk.api.XtifySDK;
import com.xtify.sdk.metrics.MetricAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * List view displaying all the Rich Notifications.
 * 
 */
public class MessagesFragment extends ListViewFragment {
	private static final String TAG = MessagesFragment.class.getSimpleName();
	
	/**
	 * The running inbox task's spinner, dismissed when the screen pauses.
	 */
	SpinnerDialog pd;
	
	/**
	 * Static, so every instance shares it and it outlives the fragment. It is written only on the
	 * UI thread, in onPostExecute and onContextItemSelected. Rows are kept in database order, and
	 * every reader maps list position p to index size - p - 1, so the last stored row shows at the
	 * top.
	 */
	private static List<RichNotification> rnList = new LinkedList<RichNotification>();
	
	/**
	 * Set in onActivityCreated, which the lifecycle runs before onStart. The spinner, the database
	 * helper and the adapter colors all depend on it being non-null by then.
	 */
	private Context mContext;
	
	/**
	 * Only filled when the host is a HomeActivity; while it is null, showOfflineInfo shows
	 * nothing.
	 */
	private View mSnackBarAnchor;
	/**
	 * When the last snackbar was shown. The filter in registerSubscriptions drops events that
	 * arrive within the configured interval after it. clearSnackBar resets it, so the first event
	 * after a restart always passes.
	 */
	private DateTime mSnackbarShowTime;
	private TSnackbar mSnackbar;
	
	/**
	 * Null means not subscribed. onStop sets it to null, and onStart or onResume then subscribes
	 * again.
	 */
	private Subscription mOfflineSubscription;
	
	/**
	 * Written by GetRNInboxTask from the database's unread count.
	 */
	private int mUnreadCount = 0;
	
    /**
     * Caches the three row views in the row's tag, so findViewById runs once per inflated row
     * rather than on every bind.
     */
    private class ViewHolder {
        View readV;
        TextView dateTV, titleTV;
        ViewHolder(View base) {
        	readV = base.findViewById(R.id.rn_read);
            dateTV = (TextView)base.findViewById(R.id.rn_date);
           	titleTV = (TextView)base.findViewById(R.id.rn_title);
        }
   }

	/**
	 * Fetches the message list, stores it in the database and reloads the list from there.
	 */
	private class GetRNInboxTask extends AsyncTask<Void, Void, Boolean> {
        
		String queryUrl = null;

		/**
		 * Filled on the worker thread and read only in onPostExecute, so the shared rnList is
		 * never touched off the UI thread.
		 */
		private final ArrayList<RichNotification> loaded = new ArrayList<>();
		
		/**
		 * The task's own spinner, dismissed in onPostExecute. The constructor also copies it to
		 * the fragment field so onPause can dismiss it.
		 */
		SpinnerDialog pd;

        /**
         * Runs on the calling UI thread from onStart, so the spinner is visible before background
         * work begins.
         */
        public GetRNInboxTask(String url) {
        	pd = new SpinnerDialog(mContext);
        	MessagesFragment.this.pd = pd;
        	pd.show();
        	queryUrl = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	try {
                HttpHelper.Response res = HttpHelper.get(queryUrl);
                // Any other status code stores nothing and posts no OfflineEvent. The stored rows
                // below still load.
                if (res.getHttpResponseCode() == 200) {
                	ArrayList<RichNotification> rnList = RichNotification.getRnFronJsonString(res.getResponseMessage());
                	if (null != rnList) {
                		NotificationDBA notificationEntity = new NotificationDBA(mContext.getApplicationContext());
                		for (RichNotification rn : rnList) {
                			notificationEntity.insertNotif(rn);
                		}
                	}
                }
        	} catch (Exception ex) {
        		ex.printStackTrace();
                // For example, an UnknownHostException produces "UnknownHostException: web service
                // error".
                String message = ex.getClass().getSimpleName() + ": web service error";
                Log.d(TAG, message, ex);
                RestError error = new RestError(ex, message);
                // May be posted from this worker thread. The subscription's observeOn moves the
                // snackbar work to the main thread.
                RxBus.send(new OfflineEvent(error));
        	}
        	
        	// Runs whether or not the download succeeded, so previously stored messages still
        	// appear when offline.
        	NotificationDBA notificationEntity = new NotificationDBA(mContext.getApplicationContext());
        	ArrayList<RichNotification> richNotifList = notificationEntity.getAllNotifs();
        	
        	// Contents trimmed for display; onPostExecute puts them in the list on the UI thread,
        	// which the shown adapter reads.
        	Iterator<RichNotification> itr = richNotifList.iterator();
            while (itr.hasNext()) {
            	RichNotification rn = itr.next();
            	rn.setContent(getDescriptionTrim(rn.getContent()));
            	loaded.add(rn);
            }
            
            mUnreadCount = notificationEntity.getUnreadNotifCount();
            
			// The only return; onPostExecute ignores the result.
			return true;
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
        	// Cleared and refilled from the database, so the list matches the stored rows.
        	rnList.clear();
        	rnList.addAll(loaded);
        	// Registering the list for a context menu is what lets a long press offer Delete. It
        	// repeats on every load.
        	registerForContextMenu(mListView);

        	// A fresh adapter is built on each load rather than notifying the old one. It reads
        	// rnList directly, so it needs no data passed in.
        	NotifListAdapter adapter = new NotifListAdapter(mContext);
            mListView.setAdapter(adapter);
            pd.dismiss();

            updateUnreadCount();
            
            // The empty view is attached only after data has loaded, or in onPause. Before that,
            // an empty list shows no placeholder behind the spinner.
            setEmptyView();
        }
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof HomeActivity) {
			mSnackBarAnchor = ((HomeActivity)activity).getSnackBarAnchor();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the analytics session that onDestroy ends.
		FlurryAgent.onStartSession(getContext());
		registerSubscriptions();
		
		FlurryManager.logFlurryEvent(getArguments());
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (mOfflineSubscription == null) {
			registerSubscriptions();
		}
		
		// send request to get message list.
		String url = XtifyManager.getRichListUrl(mContext);
		Log.d(TAG, "query messages from: " + url);
		// Runs on every start, so returning to this screen refetches and rebuilds the whole list.
		new GetRNInboxTask(url).execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mOfflineSubscription == null) {
			registerSubscriptions();
		}
	}

	@Override
	public void onStop() {
		// Drops the subscription and cancels any snackbar while the fragment is not visible.
		unregisterSubscriptions();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(getContext());
		super.onDestroy();
	}
	
	private void registerSubscriptions() {

		// Read as seconds by plusSeconds below. With an interval of 10, an event 4 seconds after
		// the last snackbar is dropped, and one after 11 seconds passes.
		final int interval = getResources().getInteger(R.integer.snackbar_display_interval);
		mOfflineSubscription = RxBus.getDefault().toObserverable(OfflineEvent.class)
				.filter(new Func1<OfflineEvent, Boolean>() {
					@Override
					public Boolean call(OfflineEvent eventOffline) {
						// The filter runs on the posting thread, which is GetRNInboxTask's worker
						// thread for download failures.
						if(mSnackbarShowTime != null && mSnackbarShowTime.plusSeconds(interval).isAfterNow()) {
							return false;
						}
						return true;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<OfflineEvent>() {
			
					@Override
					public void onCompleted() {
						Log.d(TAG, OfflineEvent.class.getSimpleName() + " Subscription is complete");
					}

					@Override
					public void onError(Throwable error) {
						Log.d(TAG, OfflineEvent.class.getSimpleName(), error);
					}

					@Override
					public void onNext(OfflineEvent event) {
						showOfflineInfo();
					}
		});
		
	}

	private void showOfflineInfo() {
		// Keeps at most one snackbar: a new one is built only when none exists or the previous one
		// is no longer shown.
		if((null == mSnackbar) || (!mSnackbar.isShown())) {
			if(null != mSnackBarAnchor) {
				// The time is recorded only when a snackbar is actually shown, so without an
				// anchor nothing throttles later events.
				mSnackbarShowTime = DateTime.now();
				mSnackbar = createSnackbar();
				mSnackbar.show();
			}
		}
	}
	
	private TSnackbar createSnackbar() {
		Resources res = getResources();
		int textColor = res.getColor(R.color.snack_bar_text_color);
		int drawableSize = res.getDimensionPixelSize(R.dimen.snackbar_icon_size);
		return TSnackbar.make(mSnackBarAnchor, R.string.offline_info, TSnackbar.LENGTH_LONG)
				.setTextColor(textColor)
				.setBackgroundResource(R.drawable.snack_bar_background)
				.addIcon(R.drawable.network_error, drawableSize);
	}
	
	/**
	 * unsubscribe from offline events and clear the snackbar.
	 */
	private void unregisterSubscriptions() {
		// Nulling the field is what lets onStart and onResume subscribe again after a stop.
		if (mOfflineSubscription != null && !mOfflineSubscription.isUnsubscribed()) {
			mOfflineSubscription.unsubscribe();
			mOfflineSubscription = null;
		}
		
		clearSnackBar();
	}

	private void clearSnackBar() {
		if(null != mSnackbar) {
			mSnackbar.cancel();
			mSnackbar = null;
		}
		mSnackbarShowTime = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mContext = this.getActivity();
		
		// Records an inbox-opened metric each time the host activity is created.
		XtifySDK.addMetric(mContext.getApplicationContext(), MetricAction.RN_INBOX_CLICKED, null);
	}
   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Fills the empty view's icon and text only; setEmptyView attaches it to the list later.
		initEmptyView();
		
		return view;
	}
	
	private void initEmptyView() {
		//empty view
		if (mEmptyView != null) {
			TextView emptyIcon = (TextView) mEmptyView.findViewById(R.id.empty_icon);
			emptyIcon.setText(R.string.messages_empty_icon);

			TextView emptyDesc = (TextView) mEmptyView.findViewById(R.id.empty_description);
			emptyDesc.setText(R.string.message_empty_description);

			mEmptyView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public ListAdapter getListAdapter() {
		// The first adapter, over whatever rnList already holds. GetRNInboxTask replaces it after
		// each load.
		return new NotifListAdapter(mContext);
	}

    @Override
	public boolean useCustomContentView() {
		return false;
	}

	@Override
	public int getCustomContentView() {
		return R.layout.list_view;
	}

	@Override
	public boolean pullToRefreshEnabled() {
		return false;
	}

	@Override
	public int[] getPullToRefreshColorResources() {
		return new int[0];
	}

	@Override
	public void onRefresh() {
	}

	/* 
	 * Adapter listing the rich notifications, newest first.
	 */	
	private class NotifListAdapter extends BaseAdapter {

        /**
         * The context is ignored; the adapter reads rnList and mContext from the fragment.
         */
        public NotifListAdapter(Context context) {
        }

		/**
		 * The number of items in the list
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return rnList.size();
		}

		/**
		 * Items are not exposed through the adapter.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The position, not the message id, so a row's id changes after a delete above it.
			return position;
		}

		/**
		 * Reuses convertView when given and shows the notifications in reverse order.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Make a view to hold each row.
			LinearLayout view = null ;
			if (convertView == null) {
				view = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.messages_inbox_row, null);
			}
			else {
				view = ((LinearLayout)convertView);
			}
			
			ViewHolder holder = (ViewHolder)view.getTag();
			if(null == holder) {
				holder = new ViewHolder(view);
				view.setTag(holder);
			}

			// Reverse mapping: with 5 rows, position 0 shows rnList[4] and position 4 shows
			// rnList[0].
			RichNotification rn = rnList.get(rnList.size() - position - 1);
			
			// Set the colors.
			if (rn.isRead()) {
				holder.readV.setBackgroundColor(Color.LTGRAY);
			}
			else {
				holder.readV.setBackgroundColor(Configuration.getThemeColor(mContext));
			}
			
			holder.titleTV.setText(rn.getSubject());
			holder.dateTV.setText(rn.getDate());
			
			// Both branches set a background because recycled rows keep the color from their
			// previous binding.
			if (rn.isExpired()){
				view.setBackgroundColor(Color.rgb(182, 182, 182));
			}			
			else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Not consumed, so the long press opens the context menu registered for the list.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		int cur_i = rnList.size();
		// Same reverse mapping as the adapter. With 3 rows, tapping position 0 opens rnList[2].
		int cur_sel = cur_i - position - 1;
		RichNotification rn = rnList.get(cur_sel);
		// Marks only the in-memory copy. The row changes color when onActivityResult notifies the
		// adapter.
		rn.setIsRead(true);

       	final Intent notifIntent = new Intent(this.mContext, MessageDetailsActivity.class);
       	
    	notifIntent.setPackage(this.mContext.getPackageName());
        // These extras ask the details screen to load the message with this id from the stored
        // database.
        notifIntent.putExtra("com.xtify.sdk.rn.RETRIEVE_LOCATION", "com.xtify.sdk.rn.RETREVE_FROM_DB");
        notifIntent.putExtra("com.xtify.sdk.rn.RICH_NOTIFICATION_ID", rn.getMid());
        // The details screen is not kept in the back stack once the user leaves it.
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The request code is not checked; onActivityResult refreshes on every return.
        startActivityForResult(notifIntent, 0);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle("Menu");
	    // The item's title "Delete" is what onContextItemSelected matches on; its id is the view's
	    // id.
	    menu.add(Menu.NONE, v.getId(), Menu.NONE, "Delete");
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebinds all rows so a message opened from the list shows as read.
		ListAdapter la = mListView.getAdapter();
		if(la instanceof BaseAdapter) {
			((BaseAdapter) la).notifyDataSetChanged();
		}
		updateUnreadCount();
	}

	private void updateUnreadCount() {
		FragmentActivity owner = getActivity();
		if(owner instanceof HomeActivity) {
			HomeActivity activity = (HomeActivity) owner;
			activity.updateMessageUnread();
		}
	}
	
	@Override
	public void onPause() {
		// pd holds the latest task's spinner and stays non-null after the first start. Every later
		// pause therefore dismisses it and attaches the empty view.
		if (pd != null) {
			pd.dismiss();
			setEmptyView();
		}
		super.onPause();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isDeleted = false;
		// Any other menu item is left to other handlers by returning false.
		if (item.getTitle()=="Delete") {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        int listPosition = info.position;

	        int cur_i = rnList.size();
			// Same reverse mapping from the long-pressed position to the list index.
			int cur_sel = cur_i - listPosition - 1;
			
			RichNotification r = rnList.get(cur_sel);
			NotificationDBA notificationEntity = new NotificationDBA(mContext.getApplicationContext());
			// Removes the message from the database by its id first, then from the in-memory list
			// at the same index.
			notificationEntity.deleteNotif(r.getMid());
			rnList.remove(cur_sel);
			
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
			// Forces visible rows to rebind, because row ids are positions and shift after a
			// removal.
			mListView.invalidateViews();
			updateUnreadCount();
			isDeleted = true;
		}
		else {
			return false;
		}
		
		return isDeleted;
    }
		
	/**
	 * Turns HTML content into plain preview text; null becomes an empty string. A 200-character
	 * text becomes its first 125 characters plus "...", 128 in all. Text of exactly 128 characters
	 * is kept whole.
	 */
	private String getDescriptionTrim(String description) {
		String desc; 
		
		if (null == description){
			desc = "";
		}
		else {
			String strippedTags = NotificationsUtility.stripHtmlTags(description);
			// Only one leading tab is removed; further tabs or spaces remain.
			if (strippedTags.startsWith("\t")) {
				strippedTags = strippedTags.substring("\t".length());	
			}
			
			// Texts longer than 128 characters are cut to 125 characters plus "...".
			desc = strippedTags.length() > 128 ? strippedTags.substring(0, 125) + "..." : strippedTags;
		}	
		return desc;
		
	}

    private void setEmptyView() {
    	// Attaches the empty view only once; later calls do nothing.
    	if (mListView.getEmptyView() == null) {
    		if (mEmptyView != null) {
    			mListView.setEmptyView(mEmptyView);
    		}
    	}	
    }
    
	@Override
	protected int getEmptyResource() {
		return R.layout.empty_view;
	}	
	
}
