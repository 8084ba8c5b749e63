/*
 * Displays one PassportInfo, handed in through the arguments Bundle, in a PassportView.
 * newInstance stores the info as a Serializable under PASSPORT_INFO, and onCreateView inflates the
 * layout and fills the view from it. onDestroyView removes the view from its parent before the
 * base teardown.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.pojo.PassportInfo;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.PassportView;

public class PassportFragment extends Fragment {

    private static final String PASSPORT_INFO = "passport_info";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If the fragment already has a view it is returned instead of inflating a new one.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_passport, container, false);
            view = bindRootView(view);
        }
        return view;
    }

    /**
     * Without arguments, without the passport info, or without the passport view in the layout,
     * the view is returned unfilled.
     */
    private View bindRootView(View view) {
        if (view != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                PassportInfo passportInfo = (PassportInfo) bundle.getSerializable(PASSPORT_INFO);
                PassportView passportView = (PassportView) view.findViewById(R.id.passport_view);
                if (passportView != null && passportInfo != null) {
                    passportView.showPassportInfo(passportInfo);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            ViewParent parent = view.getParent();
            // Detaches the view from its parent ViewGroup so it is no longer attached there after
            // teardown.
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(view);
            }
        }
        super.onDestroyView();
    }

    /**
     * Creates the fragment with the passport info in its arguments; this is what bindRootView
     * reads back.
     */
    public static PassportFragment newInstance(PassportInfo passportInfo) {
        PassportFragment fragment = new PassportFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PASSPORT_INFO, passportInfo);
        fragment.setArguments(bundle);
        return fragment;
    }
}
