/*
 * Hands out one designer per user id from a static concurrent map.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The report designer of each user, kept while the server runs. */
public class DesignerObject
{
	private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<>();

	public static CoreReportDesigner getDesignerObject(Long userId)
	{
		// computeIfAbsent builds new CoreReportDesigner(userId) once per id, even when first calls
		// run concurrently; a null id throws NullPointerException.
		return DESIGNERS.computeIfAbsent(userId, CoreReportDesigner::new);
	}
}
