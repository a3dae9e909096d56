/*
 * Runs the startup listener without a servlet context, then expects FIPSUtil to report FIPS mode
 * off and validateFIPSMode to refuse with an IllegalStateException whose exact text is matched.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;

class FIPSUtilTest
{
	/** customer-config.xml leaves FIPS mode off, while AaaPassword hashes with PBKDF2WithHmacSHA512 by default. */
	@Test
	void validationFailsWhenTheDatabaseIsSetForFipsButTheSetupIsNot() throws Exception
	{
		// contextInitialized receives null, so the listener has to complete its setup without a
		// servlet context.
		new ServiceDeskStartupListener().contextInitialized(null);
		assertFalse(FIPSUtil.isFIPSModeEnabled());
		IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> FIPSUtil.getInstance().validateFIPSMode());
		assertEquals("FIPS mode is not enabled in setup, while DB is configured for FIPS. Please enable FIPS mode in setup.", refusal.getMessage());
	}
}
