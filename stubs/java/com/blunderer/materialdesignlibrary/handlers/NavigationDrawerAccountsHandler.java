// Stand-in for the material design library (com.blunderer.materialdesignlibrary): the accounts
// shown in the navigation drawer's header.
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

import com.blunderer.materialdesignlibrary.models.Account;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAccountsHandler {

    private final List<Account> mAccounts = new ArrayList<>();

    public NavigationDrawerAccountsHandler(Context context) {
    }

    public NavigationDrawerAccountsHandler addAccount(String title, String description,
            int pictureResource, int backgroundResource) {
        mAccounts.add(new Account(title, description, pictureResource, backgroundResource));
        return this;
    }

    public List<Account> getNavigationDrawerAccounts() {
        return mAccounts;
    }
}
