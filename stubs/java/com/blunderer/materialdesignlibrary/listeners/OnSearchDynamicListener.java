// Stand-in for the material design library (com.blunderer.materialdesignlibrary): gives the
// suggestions for the text being typed in ToolbarSearch when auto-completion is dynamic.
package com.blunderer.materialdesignlibrary.listeners;

import java.util.List;

public interface OnSearchDynamicListener {

    List<String> onSearchTextChanged(String text);
}
