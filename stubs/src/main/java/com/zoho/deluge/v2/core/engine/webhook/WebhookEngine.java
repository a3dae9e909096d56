// Stand-in for the outside scripting engine, which no registry serves: the engine of webhook calls over the host's
// connections, which the stand-in's scripts do not make.
package com.zoho.deluge.v2.core.engine.webhook;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;

public class WebhookEngine
{
	public WebhookEngine(ConnectionInterface connection)
	{
	}
}
