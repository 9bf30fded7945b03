/*
 * Applies panel visibility from messages on this handler's thread: codes 0 and 1 make the panel
 * VISIBLE, 2 and 3 set it GONE, and any other code is ignored, with no animation in any case.
 */
package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class PanelHandler extends Handler {

	final SearchControlPanel panel;
	
	PanelHandler(SearchControlPanel panel) {
		super();
		this.panel = panel;
	}
	
    @Override
    public void handleMessage(Message paramMessage)
    {
      switch (paramMessage.what)
      {
      default: 
    	  break;
      case 0:
        panel.setVisibility(View.VISIBLE);
        break;
      case 1:
        panel.setVisibility(View.VISIBLE);
        break;
      case 2: 
        panel.setVisibility(View.GONE);
        break;
      case 3: 
        panel.setVisibility(View.GONE);
        break;
      }
    }
  }
