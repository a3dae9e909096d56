// Stand-in for the push to users' phones, a device service that can't be had here: it records each
// payload it is handed (PUSHED) and logs it, in place of sending it to the push services.
package com.calvodex.servicedesk.notification.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

public class MobilePushNotification implements DefaultActionInterface
{
	private static final Logger LOGGER = Logger.getLogger(MobilePushNotification.class.getName());
	private static final MobilePushNotification INSTANCE = new MobilePushNotification();

	public static final List<JSONObject> PUSHED = new CopyOnWriteArrayList<>();

	public static MobilePushNotification getInstance()
	{
		return INSTANCE;
	}

	@Override
	public void execute(ExecutorData executorData)
	{
		PUSHED.add(executorData.getDataJSON());
		LOGGER.log(Level.INFO, "Mobile push: {0}", executorData.getDataJSON());
	}
}
