package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * OAuth client credentials (OauthCredential) and the tokens obtained with them.
 */
public class OauthUtil
{
	private static final OauthUtil OAUTH_UTIL = new OauthUtil();

	public static OauthUtil getInstance()
	{
		return OAUTH_UTIL;
	}

	/** The credential's row, or null where the id is null or unknown. */
	public Row getOauthCredentialRow(Long credentialId) throws Exception
	{
		if (credentialId == null)
		{
			return null;
		}
		return DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credentialId, QueryConstants.EQUAL)).getRow("OauthCredential");
	}
}
