// Stand-in for the Kidoz SDK's panel view (not served by any registry): readiness, configuration, expand and collapse.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.view.View;

import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;

/**
 * A panel View. If the SDK is initialized when it is created, it reports onPanelReady, posted to
 * the main thread, to the listener set by then. expandPanelView and collapsePanelView change
 * {@link #getIsPanelViewExpanded()} and report onPanelViewExpanded and onPanelViewCollapsed; before
 * the SDK is initialized they do and report nothing.
 */
public class PanelView extends View {
  private IOnPanelViewEventListener listener;
  private PANEL_TYPE panelType;
  private HANDLE_POSITION handlePosition;
  private boolean expanded;

  public PanelView(Activity activity) {
    super(activity);
    if (KidozSDK.isInitialized()) {
      KidozSDK.post(new Runnable() {
        public void run() {
          if (listener != null) {
            listener.onPanelReady();
          }
        }
      });
    }
  }

  public void setOnPanelViewEventListener(IOnPanelViewEventListener newListener) {
    listener = newListener;
  }

  public void setPanelConfiguration(PANEL_TYPE type, HANDLE_POSITION handle) {
    panelType = type;
    handlePosition = handle;
  }

  public void expandPanelView() {
    if (!KidozSDK.isInitialized()) {
      return;
    }
    expanded = true;
    KidozSDK.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onPanelViewExpanded();
        }
      }
    });
  }

  public void collapsePanelView() {
    if (!KidozSDK.isInitialized()) {
      return;
    }
    expanded = false;
    KidozSDK.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onPanelViewCollapsed();
        }
      }
    });
  }

  public boolean getIsPanelViewExpanded() {
    return expanded;
  }
}
