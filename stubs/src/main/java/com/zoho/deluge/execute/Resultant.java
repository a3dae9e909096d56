// Stand-in for the outside scripting engine, which no registry serves: what a run gave: the returned value and the info
// messages, in order.
package com.zoho.deluge.execute;

import java.util.ArrayList;
import java.util.List;

import com.zoho.deluge.error.Logger;

public class Resultant
{
	private Object result;
	private final List<Logger> loggers = new ArrayList<>();

	public Object getResult()
	{
		return result;
	}

	public void setResult(Object result)
	{
		this.result = result;
	}

	public List<Logger> getLoggers()
	{
		return loggers;
	}
}
