package com.calvodex.servicedesk.network.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class NetworkUtilTest
{
	@Test
	void reverseDnsNameOfLoopback() throws Exception
	{
		String expected = InetAddress.getByName("127.0.0.1").getHostName().trim().toLowerCase();
		assertEquals(expected, NetworkUtil.getDNSName("127.0.0.1"));
	}
}
