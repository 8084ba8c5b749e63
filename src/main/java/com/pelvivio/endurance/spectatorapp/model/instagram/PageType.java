package com.pelvivio.endurance.spectatorapp.model.instagram;

/**
 * Which page of a gallery is loaded: the first, a refresh of it, or the next one.
 */
public enum PageType {
    Init, Refresh, Next
}
