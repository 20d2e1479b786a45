/*
 * Contract for building a floating circular menu: one method inflates the action view and the
 * other the menu items, both given the service and the owning window.
 */
package com.prirebex.auto.floating;

import android.view.View;

import com.stardust.enhancedfloaty.FloatyService;

public interface CircularMenuFloaty {

    View inflateActionView(FloatyService service, CircularMenuWindow parent);

    CircularActionMenu inflateMenuItems(FloatyService service,
                                        CircularMenuWindow parent);
}
