// Stand-in for the outside framework's messaging: a subscriber of a topic.
package com.adventnet.mfw.message;

public interface MessageListener
{
	void onMessage(Object message);
}
