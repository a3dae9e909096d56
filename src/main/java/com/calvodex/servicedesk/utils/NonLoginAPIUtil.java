/*
 * Reports whether a module allows access without a login; only "solution" is looked up in global
 * config, and every other module, null included, gets false.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class NonLoginAPIUtil {

	public static boolean isNonLoginSupported(String moduleName) throws Exception {
		
		Boolean isNonLoginSupported = false;
		
		if("solution".equals(moduleName)) {
			// Boolean.valueOf is true only for "true" in any case, so a missing value gives false.
			isNonLoginSupported = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN","SOLUTIONS_NONLOGIN"));
		}
		
		return isNonLoginSupported;
	}
}
