// Stand-in for the outside framework's messaging: topics whose messages are handed to each
// subscriber in the publishing thread.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger
{
	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
	private static final Map<String, List<MessageListener>> SUBSCRIBERS = new ConcurrentHashMap<>();

	public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter)
	{
		SUBSCRIBERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** A subscriber's failure is logged and does not keep the message from the others. */
	public static void publish(String topic, Object message)
	{
		for (MessageListener listener : SUBSCRIBERS.getOrDefault(topic, List.of()))
		{
			try
			{
				listener.onMessage(message);
			}
			catch (RuntimeException e)
			{
				LOGGER.log(Level.WARNING, "Subscriber of " + topic + " failed", e);
			}
		}
	}
}
