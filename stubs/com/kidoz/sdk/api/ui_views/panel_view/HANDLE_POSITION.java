// Stand-in for the Kidoz SDK's panel handle positions (not served by any registry).
package com.kidoz.sdk.api.ui_views.panel_view;

/** Where a panel's handle sits, or NONE for no handle. */
public enum HANDLE_POSITION {
  NONE,
  START,
  CENTER,
  END
}
