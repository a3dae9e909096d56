/*
 * Reads CurrencyDefinition through DataAccessUtil. Each public method builds a criteria, takes the
 * first matching row, and maps it to the base currency's code, name and symbol as JSON, or to a
 * currency's exchange rate; with no matching row, both return null.
 */
package com.adventnet.servicedesk.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

/**
 * The currencies of the service desk (CurrencyDefinition): the base currency and each currency's
 * exchange rate to it.
 */
public class CurrencyUtil
{
	/** The base currency: baseCurrencyCode, baseCurrencyName, baseCurrencySymbol; null where none is set. */
	public JSONObject getBaseCurrencyJson() throws Exception
	{
		Row row = getCurrency(new Criteria(Column.getColumn("CurrencyDefinition", "ISBASECURRENCY"), true, QueryConstants.EQUAL));
		// Only the first matching row is read, so if several rows are marked as base, only one of
		// them is reported.
		return row == null ? null : new JSONObject().put("baseCurrencyCode", row.getString("CODE")).put("baseCurrencyName", row.getString("NAME")).put("baseCurrencySymbol", row.getString("SYMBOL"));
	}

	/** The exchange rate of the currency of the code to the base currency, or null for an unknown code. */
	public Double getAssociatedExchangeRate(String code) throws Exception
	{
		Row row = getCurrency(new Criteria(Column.getColumn("CurrencyDefinition", "CODE"), code, QueryConstants.EQUAL));
		// A known code with no rate set gives null, just as an unknown code does.
		return row == null ? null : (Double) row.get("EXCHANGERATE");
	}

	private Row getCurrency(Criteria criteria) throws Exception
	{
		// getRow gives null when nothing matches, which is what the callers' null checks rely on.
		return DataAccessUtil.getInstance().get("CurrencyDefinition", criteria).getRow("CurrencyDefinition");
	}
}
