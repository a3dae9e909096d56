// Stand-in for the outside scripting engine, which no registry serves: whether an engine type name is a data type it knows.
package com.zoho.workengine.parser.util;

import java.util.Arrays;

import com.zoho.deluge.DataTypes.DelugeType;

public class OperatorConstants
{
	public static boolean isDelugeType(String type)
	{
		return Arrays.stream(DelugeType.values()).anyMatch(known -> known != DelugeType.NVIEW && known.name().equals(type));
	}
}
