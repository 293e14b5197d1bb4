// Stand-in for the Kidoz SDK's panel types (not served by any registry).
package com.kidoz.sdk.api.ui_views.panel_view;

/** Which screen edge a panel attaches to. */
public enum PANEL_TYPE {
  BOTTOM
}
