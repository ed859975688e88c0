/*
 * Holds one shop list row's views, so the list adapter looks each one up only once per row. The
 * holder is stored as the row view's tag and reused when that view is bound again.
 */
package com.fenvebex.dohanybolt.kereso.ui.search;

import android.widget.ImageView;
import android.widget.TextView;

final class ShopItemViewHolder {
    public final TextView streetNameView;
    public final TextView postalCodeView;
    public final TextView cityView;
    public final TextView districtView;
    public final TextView distanceView;
    public final ImageView creditCardIcon;

    /**
     * Each reference is fixed here. A field is null if its id is absent from the row layout,
     * because findViewById returns null.
     */
    public ShopItemViewHolder(TextView streetNameView,
                                       TextView postalCodeView,
                                       TextView cityView,
                                       TextView districtView,
                                       TextView distanceView,
                                       ImageView creditCardIcon) {
        this.streetNameView = streetNameView;
        this.postalCodeView = postalCodeView;
        this.cityView = cityView;
        this.districtView = districtView;
        this.distanceView = distanceView;
        this.creditCardIcon = creditCardIcon;
    }
}
