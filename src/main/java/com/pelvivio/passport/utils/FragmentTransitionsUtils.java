package com.pelvivio.passport.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.pelvivio.passport.fragments.AbsPassportFragment;

import java.util.List;

public class FragmentTransitionsUtils {

	private static final String LOGTAG = FragmentTransitionsUtils.class.getSimpleName();

	public static void pop(FragmentActivity fragmentActivity) {
		fragmentActivity.getSupportFragmentManager().popBackStackImmediate();
	}

	public static void pushFragment(FragmentActivity fragmentActivity, int enterId, AbsPassportFragment newFragment) {
		if (fragmentActivity != null && newFragment != null) {

			// When no fragment is live yet, the first push is not added to the back stack, so a
			// pop never empties the container.
			int sizeOfFragmentsInStack = sizeInBackStack(fragmentActivity);
			FragmentTransitionsUtils
					.pushFragment(fragmentActivity, enterId, newFragment, newFragment.getFragmentTag(), sizeOfFragmentsInStack < 1 ? false : true);
		}
	}

	private static void pushFragment(FragmentActivity fragmentActivity, int newView, Fragment newFragment, String screenName, boolean canBack) {
		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(newView, newFragment, screenName);
		Log.d(LOGTAG, LOGTAG + " pushFragment canBack: " + canBack);
		if (canBack) {
			transaction.addToBackStack(screenName);
		}
		transaction.commit();
	}

	public static void switchToFragmentInStack(Fragment fragment, Fragment fragmentToPop) {
		List<Fragment> fragmentList = fragment.getFragmentManager().getFragments();
		int size = fragmentList.size();

		// The loop walks from the top down to index 1 and stops at fragmentToPop. Index 0 is never
		// visited. A pop happens only while fragment is resumed.
		for (int i = size-1; (i > 0 && fragmentList.get(i) != fragmentToPop) ; i--){
			if ( fragment.isResumed()){
				fragment.getFragmentManager().popBackStackImmediate();
			}
		}
	}

	/**
	 * Null slots in the fragment list are not counted. A null list counts as 0.
	 */
	public static int sizeInBackStack(FragmentActivity fragmentActivity) {
		List<Fragment> fragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
		int size = fragmentList != null ? fragmentList.size() : 0;
		if (fragmentList != null) {
			for (Fragment fragmentInStack : fragmentList) {
				if (fragmentInStack == null) {
					size--;
				}
			}
		}

		return size;
	}

}
