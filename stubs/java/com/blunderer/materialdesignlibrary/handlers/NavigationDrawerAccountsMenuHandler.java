// Stand-in for the material design library (com.blunderer.materialdesignlibrary): only a return
// type of NavigationDrawerActivity's hooks here; the app gives none, so it carries no settings.
package com.blunderer.materialdesignlibrary.handlers;

public class NavigationDrawerAccountsMenuHandler {
}
