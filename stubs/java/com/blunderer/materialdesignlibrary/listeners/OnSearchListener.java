// Stand-in for the material design library (com.blunderer.materialdesignlibrary): called when the
// user submits a search from ToolbarSearch.
package com.blunderer.materialdesignlibrary.listeners;

public interface OnSearchListener {

    void onSearched(String text);
}
