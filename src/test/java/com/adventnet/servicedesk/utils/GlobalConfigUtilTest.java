/*
 * Runs GlobalConfigUtil against a started server through one setting's life: absent, added with a
 * description, replaced, updated and deleted.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;

class GlobalConfigUtilTest
{
	@BeforeAll
	static void start()
	{
		// Starts the server's services with no servlet context, so GlobalConfigUtil has a database
		// to use.
		new ServiceDeskStartupListener().contextInitialized(null);
	}

	@Test
	void settingsAddedUpdatedReadAndDeleted() throws Exception
	{
		GlobalConfigUtil util = GlobalConfigUtil.getInstance();
		// Removed first, so a run left over from before starts from an absent setting.
		util.deleteGlobalconfigRow("MaxAllowedApprovalLevels", "ApprovalRestriction");
		// An absent setting gives the supplied default.
		assertEquals("3", util.getGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction", "3"));

		util.addOrUpdateGlobalConfig("MaxAllowedApprovalLevels", "ApprovalRestriction", "7", "levels");
		// The category is given in lower case here and still found, so the category matches
		// without regard to case.
		assertEquals(7, util.getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "approvalrestriction"));
		// This method takes the category first and the name second, the opposite order of the
		// others.
		assertEquals("levels", util.getGlobalConfigRow("ApprovalRestriction", "MaxAllowedApprovalLevels").get("DESCRIPTION"));

		util.addOrUpdateGlobalConfig("MaxAllowedApprovalLevels", "ApprovalRestriction", "25");
		assertEquals("25", util.getGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction"));
		// The text is kept as "25", while the integer reader answers 10 for it.
		assertEquals(10, util.getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction"));

		util.updateGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction", "4");
		assertEquals(4, util.getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction"));

		util.deleteGlobalconfigRow("MaxAllowedApprovalLevels", "ApprovalRestriction");
		// Without a default, a deleted setting reads as null.
		assertNull(util.getGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction"));
	}
}
