/*
 * Clears the gallery adapter's opening flag when message 1 arrives, which the animation listener
 * posts one second after starting the next activity. Other codes are ignored.
 */
package com.syvorio.wowreader.ui;

import android.os.Handler;
import android.os.Message;

class SplashDelayHandler extends Handler{
	
	final BookGalleryAdapter splashScreen;
	
	SplashDelayHandler(BookGalleryAdapter screen)
	{
		super();
		splashScreen = screen;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 1:
			splashScreen.opening = false;
			break;
		}
	}

}
