// Stand-in for the outside persistence framework's data loader: a dynamic value could not be resolved.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception
{
	public DynamicValueHandlingException(String message)
	{
		super(message);
	}
}
