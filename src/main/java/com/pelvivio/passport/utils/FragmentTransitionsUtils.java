/*
 * Swaps fragments inside one container of an activity and walks its support back stack. The public
 * pushFragment counts the non-null fragments the manager holds and records the transaction on the
 * back stack only when at least one already exists, so the first fragment placed is not a
 * back-stack entry. switchToFragmentInStack pops entries until a given fragment is attached again.
 */
package com.pelvivio.passport.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.pelvivio.passport.fragments.AbsPassportFragment;

import java.util.List;

public class FragmentTransitionsUtils {

	private static final String LOGTAG = FragmentTransitionsUtils.class.getSimpleName();

	public static void pop(FragmentActivity fragmentActivity) {
		// Runs pending transactions and pops at once; on an empty stack it does nothing.
		fragmentActivity.getSupportFragmentManager().popBackStackImmediate();
	}

	public static void pushFragment(FragmentActivity fragmentActivity, int enterId, AbsPassportFragment newFragment) {
		if (fragmentActivity != null && newFragment != null) {

			// For example, with one fragment already shown the size is 1 and canBack is true; with
			// none it is 0 and false.
			int sizeOfFragmentsInStack = sizeInBackStack(fragmentActivity);
			FragmentTransitionsUtils
					.pushFragment(fragmentActivity, enterId, newFragment, newFragment.getFragmentTag(), sizeOfFragmentsInStack < 1 ? false : true);
		}
	}

	private static void pushFragment(FragmentActivity fragmentActivity, int newView, Fragment newFragment, String screenName, boolean canBack) {
		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		// replace removes any fragments in the newView container before adding newFragment under
		// the tag screenName.
		transaction.replace(newView, newFragment, screenName);
		Log.d(LOGTAG, LOGTAG + " pushFragment canBack: " + canBack);
		if (canBack) {
			// The tag doubles as the back-stack entry name.
			transaction.addToBackStack(screenName);
		}
		// commit only schedules the transaction; it runs later on the main thread.
		transaction.commit();
	}

	public static void switchToFragmentInStack(Fragment fragment, Fragment fragmentToPop) {
		FragmentManager fragmentManager = fragment.getFragmentManager();

		// Pops the back stack until fragmentToPop is shown again; getFragments() lists only the
		// fragments on screen, not those kept in the back stack. Nothing is popped unless fragment
		// is resumed.
		if (fragment.isResumed()) {
			// Ends when fragmentToPop is added or popBackStackImmediate returns false because the
			// stack is empty, so it stops even if fragmentToPop never reappears.
			while (!fragmentToPop.isAdded() && fragmentManager.popBackStackImmediate()) {
			}
		}
	}

	public static int sizeInBackStack(FragmentActivity fragmentActivity) {
		List<Fragment> fragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
		// Null slots in the list are subtracted, e.g. [A, null, B] gives 2.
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
