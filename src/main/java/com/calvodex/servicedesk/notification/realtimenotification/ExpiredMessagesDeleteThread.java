/*
 * Runnable that removes expired in-memory chat messages from every helpdesk MDHSettings reports,
 * judging all of them against one timestamp taken at the start and logging the total removed. The
 * first exception stops the remaining helpdesks, and the finally block clears the thread's
 * helpdesk context.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExpiredMessagesDeleteThread implements Runnable{ 
	private static Logger logger = Logger.getLogger(ExpiredMessagesDeleteThread.class.getName());

	@Override
	public void run() {
		try{
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			long currentTime = new Long(System.currentTimeMillis());
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
			int chatMesgCount = 0;
			for (Iterator it = helpdesks.keySet().iterator(); it.hasNext();) {
				// The helpdesk context must be loaded before each bridge call so the removal
				// applies to that helpdesk.
				MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
				chatMesgCount += sdpBridge.removeExpiredChatMemoryMessages(currentTime);
			}
			logger.log(Level.INFO, "Deleted {0} chat messages at {1}", new Object[]{chatMesgCount, currentTime});
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error while deleting expired messages. Exception is ", e);
		}
		finally {
			MDHThreadLocal.remove();
		}
	}

}
