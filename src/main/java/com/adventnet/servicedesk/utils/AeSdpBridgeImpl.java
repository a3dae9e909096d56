package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service-desk edition's side of the bridge.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	/** A technician signed out everywhere is no longer shown as available. */
	@Override
	public void deleteTechAvailabilityStatus(Long technicianId) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
	}
}
