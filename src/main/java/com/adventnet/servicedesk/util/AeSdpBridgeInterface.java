package com.adventnet.servicedesk.util;

/**
 * Operations of the service-desk edition that shared code reaches by loading
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl by name.
 */
public interface AeSdpBridgeInterface
{
	void deleteTechAvailabilityStatus(Long technicianId) throws Exception;
}
