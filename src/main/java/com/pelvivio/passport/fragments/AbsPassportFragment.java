/*
 * Base class for the passport screens. onCreate creates the API client and a fallback progress
 * dialog, every lifecycle callback is reported to the host activity, and onDestroy cancels pending
 * requests before releasing the client. Loading, error display, screen transitions and events go
 * to the host activity when it implements the matching ActivePassport listener interface;
 * otherwise the fragment uses its own dialog or utility calls. Subclasses supply the tag, keyboard
 * closing and form validation, and read their layout and view ids from the arguments bundle,
 * falling back to defaults.
 */
package com.pelvivio.passport.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.utils.ActivePassportUtils;
import com.pelvivio.passport.utils.FragmentTransitionsUtils;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.Serializable;

public abstract class AbsPassportFragment extends Fragment {


	public abstract String getFragmentTag();

	private static final String LOGTAG = AbsPassportFragment.class
			.getSimpleName();

	/**
	 * Key for the layout resource id in the arguments bundle; each Arguments.get writes it and
	 * onCreateView reads it back through getResourceId.
	 */
	protected static final String BUNDLE_LAYOUT_ID = "bundle_layout_id";

	protected static final String TERMSOFUSELINK = "http://www.vendor.example/information/terms-of-use.htm";
	protected static final String PRIVACYPOLICYLINK = "http://www.vendor.example/information/privacy-policy.htm";

	/**
	 * Keys under which nested Arguments objects are stored as Serializable, so one screen can
	 * carry the arguments for the screens it opens.
	 */
	protected static final String BUNDLE_JOIN_ARGUMENTS = "sign_up_fragment_arguments";
	protected static final String BUNDLE_SIGN_IN_ARGUMENTS = "sign_in_fragment_arguments";
	protected static final String BUNDLE_FORGOT_PWD_ARGUMENTS = "forgot_pwd_fragment_arguments";

	/**
	 * Created anew in each onCreate and set to null in onDestroy, which is why subclasses check it
	 * for null before use.
	 */
	protected ActivePassportApi passportApi;
	/**
	 * Used only when the host activity does not implement PassportUiListener.
	 */
	private ProgressDialogManager dialogManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is bound to the looper of the thread running onCreate.
		passportApi = new ActivePassportApi(new Handler());
		// Cancelling the progress dialog cancels every pending API request.
		dialogManager = new ProgressDialogManager(getActivity(),
				new ProgressDialogManager.CancelListener() {

					@Override
					public void cancel() {
						cancelAllRequests();
					}
				});
		publishLifecycle(PassportLifecycleEvent.Lifecycle.onCreate);
		// Needed so that onOptionsItemSelected receives the action bar's home (Up) clicks.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		publishLifecycle(PassportLifecycleEvent.Lifecycle.onStart);
	}

	@Override
	public void onResume() {
		super.onResume();
		publishLifecycle(PassportLifecycleEvent.Lifecycle.onResume);

		// The support and platform action bars are different types, so the branch depends on the
		// activity type; both follow the same back-stack rule.
		if (this.getActivity() != null) {
			if (this.getActivity() instanceof AppCompatActivity) {
				ActionBar actionBar = ((AppCompatActivity) this.getActivity())
						.getSupportActionBar();
				showOrHideBackInV7ActionBar(actionBar);
			} else {
				android.app.ActionBar actionBar = getActivity().getActionBar();
				showOrHideBackInActionBar(actionBar);
			}
		}

	}

	/**
	 * The Up arrow shows only when the back stack holds more than one entry: a size of 1 hides it
	 * and a size of 2 shows it.
	 */
	private void showOrHideBackInV7ActionBar(ActionBar actionBar) {
		if (actionBar != null) {
			int fragmentSizeInStack = FragmentTransitionsUtils
					.sizeInBackStack(getActivity());
			if (fragmentSizeInStack > 1) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	private void showOrHideBackInActionBar(android.app.ActionBar actionBar) {
		if (actionBar != null) {
			int fragmentSizeInStack = FragmentTransitionsUtils
					.sizeInBackStack(getActivity());
			if (fragmentSizeInStack > 1) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Up pops the back stack and consumes the click; other items go to the default handling.
		case android.R.id.home:
			FragmentTransitionsUtils.pop(getActivity());
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	@Override
	public void onPause() {
		super.onPause();
		publishLifecycle(PassportLifecycleEvent.Lifecycle.onPause);
	}

	@Override
	public void onStop() {
		super.onStop();
		publishLifecycle(PassportLifecycleEvent.Lifecycle.onStop);
	}

	@Override
	public void onDestroyView() {
		// Closes the keyboard before super tears the view down, while the subclass's field
		// references still point at the current views.
		closeKeyboard();
		super.onDestroyView();
	}

	/**
	 * Only hosts that implement PassportLifecycleListener are told; the event carries
	 * getFragmentTag() so the listener can tell which screen it came from.
	 */
	private void publishLifecycle(PassportLifecycleEvent.Lifecycle lifecycle) {
		if (getActivity() instanceof ActivePassport.PassportLifecycleListener) {
			((ActivePassport.PassportLifecycleListener) getActivity())
					.onPassportLifecycle(PassportLifecycleEvent
							.FragmentLifecycleEvent(getFragmentTag(),
									lifecycle));
		}
	}

	@Override
	public void onDestroy() {
		// Must run before passportApi is nulled, because cancelAllRequests dereferences it.
		cancelAllRequests();
		passportApi = null;
		super.onDestroy();
	}

	protected void switchToFragmentInStack(Fragment inStackFragment) {
		FragmentTransitionsUtils.switchToFragmentInStack(this, inStackFragment);
	}

	/**
	 * The new fragment goes into the same container as this one, whose id comes from the parent of
	 * this view, so this can only be called after onCreateView. A parent id of 0 or less, such as
	 * View.NO_ID, throws. The tag is passed on only to a host that handles the transition itself.
	 */
	protected void pushFragment(AbsPassportFragment fragment, String tag) {
		int containerId = ((ViewGroup) getView().getParent()).getId();
		if (containerId > 0) {
			if (getActivity() instanceof ActivePassport.PassportUiTransitionListener) {
				((ActivePassport.PassportUiTransitionListener) getActivity()).pushFragment(
						containerId, fragment, tag);
			} else {
				FragmentTransitionsUtils.pushFragment(getActivity(),
						containerId, fragment);
			}
		} else {
			throw new RuntimeException("Invalid container id in layout of join.");
		}
	}

	protected void showErrorDialog(Context context, String errorMessager) {

		// Shown by the host when it implements PassportUiListener; otherwise shown as a form error
		// through the utility class.
		if (getActivity() instanceof ActivePassport.PassportUiListener) {
			((ActivePassport.PassportUiListener) getActivity()).showErrorDialog(context,
					errorMessager);
		} else {
			ActivePassportUtils.showFormError(context, errorMessager);
		}
	}

	/**
	 * Same routing as hideLoading: a host implementing PassportUiListener handles both calls;
	 * otherwise the local dialog manager shows the dialog with this title.
	 */
	protected void showLoading(String loadingText) {
		if (getActivity() instanceof ActivePassport.PassportUiListener) {
			((ActivePassport.PassportUiListener) getActivity()).showLoading(loadingText);
		} else {
			dialogManager.setTitle(loadingText);
			dialogManager.showDialog();
		}
	}

	protected void hideLoading() {
		if (getActivity() instanceof ActivePassport.PassportUiListener) {
			((ActivePassport.PassportUiListener) getActivity()).hideLoading();
		} else {
			dialogManager.closeDialog();
		}
	}

	/**
	 * Null events and hosts without PassportEventListener are silently skipped.
	 */
	protected void publishEvent(PassportEvent event) {
		if (getActivity() instanceof ActivePassport.PassportEventListener && event != null) {
			((ActivePassport.PassportEventListener) getActivity()).onPassportEvent(event);
		}
	}

	public void cancelAllRequests() {
		passportApi.cancelAllRequests();
	}

	/**
	 * Bundle.getInt returns 0 for a missing key, so a missing, zero or negative value falls back.
	 * For example, an absent key gives defaultId, and 42 gives 42.
	 */
	protected int getResourceId(String key, int defaultId) {
		Bundle args = getArguments();
		return args != null && args.getInt(key) > 0 ? args.getInt(key)
				: defaultId;
	}

	/**
	 * Returns null when there are no arguments or the key is absent.
	 */
	protected String getResourceStr(String key) {
		Bundle args = getArguments();
		return args != null ? args.getString(key) : null;
	}

	/**
	 * Searches the inflated view first, then the whole activity, so the ids may also come from the
	 * activity's own layout.
	 */
	protected View findViewById(View view, int resId) {
		View targetView = view.findViewById(resId);
		if (targetView == null) {
			targetView = getActivity().findViewById(resId);
		}
		return targetView;
	}

	protected Serializable getSerializable(String key) {
		Bundle args = getArguments();
		return args != null ? args.getSerializable(key) : null;
	}

	/**
	 * Does nothing unless the view currently has focus; after hiding the keyboard it clears focus
	 * as well.
	 */
	protected void closeKeyboard(View view) {
		if (view != null) {
			if (view.isFocused()) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				view.clearFocus();
			}

		}
	}

	protected abstract void closeKeyboard();

	protected abstract boolean isFormValidate();

	/**
	 * Picks the message to show. A null error gives "service unavailable". A PassportError gives
	 * its description, or the default if that is empty. NoConnectionError gives the offline text.
	 * Any other error gives its own message, or the default if that is empty, so a plain
	 * VolleyError with a null message shows the default.
	 */
	protected String getErrorMessage(VolleyError error) {
		String defaultErrorMessage = getString(R.string.passport_service_unavailable);
		if (null != error) {
			String errorMessage;
			if (error instanceof PassportError) {
				errorMessage = TextUtils.isEmpty(((PassportError) error)
						.getErrorDescription(getContext())) ? defaultErrorMessage
						: ((PassportError) error)
								.getErrorDescription(getContext());
			} else if (error instanceof NoConnectionError) {
				errorMessage = getString(R.string.passport_error_offline);
			} else {
				errorMessage = TextUtils.isEmpty(error.getMessage()) ? defaultErrorMessage
						: error.getMessage();
			}
			defaultErrorMessage = errorMessage;
		}

		return defaultErrorMessage;
	}

	/**
	 * Opens the terms page in whichever app handles ACTION_VIEW for that URI.
	 */
	protected void actionOpenTermsOfUse() {
		Log.d(LOGTAG, LOGTAG + " actionOpenTermsOfUse");
		Intent intent = new Intent();
		intent.setData(Uri.parse(TERMSOFUSELINK));
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	protected void actionOpenPrivacyPolicy() {
		Log.d(LOGTAG, LOGTAG + " actionOpenPrivacyPolicy");
		Intent intent = new Intent();
		intent.setData(Uri.parse(PRIVACYPOLICYLINK));
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * A serializable builder that subclasses turn into an arguments Bundle through get(); a
	 * layoutId left at INVALID_ID (-1) means the subclass's default layout is used.
	 */
	public static abstract class Arguments implements Serializable {
		protected static final int INVALID_ID = -1;
		protected int layoutId = INVALID_ID;

		public Arguments(int layoutId) {
			this.layoutId = layoutId;
		}

		public Arguments() {
			this(INVALID_ID);
		}

		public abstract Bundle get();
	}
}
