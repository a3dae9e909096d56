/*
 * Pairs named v3 API conditions with their numeric status codes, which getCode returns.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of the v3 API that the program names.
 */
public class APICodes
{
	public enum CodeEnum
	{
		UDF_DISPLAY_NAME_LENGTH_EXCEEDED(4014);

		private final int code;

		CodeEnum(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}
}
