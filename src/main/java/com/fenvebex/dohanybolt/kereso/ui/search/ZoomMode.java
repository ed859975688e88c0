package com.fenvebex.dohanybolt.kereso.ui.search;

/**
 * Camera strategy used by MapFragment.applyCamera. Only ZOOM_TO_SHOP and ZOOM_TO_LAST_LOCATION
 * are kept there rather than recomputed.
 */
public enum ZoomMode {
    ZOOM_TO_DEFAULT_LOCATION, ZOOM_TO_CURRENT_LOCATION, ZOOM_TO_SHOP, ZOOM_TO_LAST_LOCATION, ZOOM_FILTERED;
}
