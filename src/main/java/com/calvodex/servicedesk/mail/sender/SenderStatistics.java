/*
 * Records how each outgoing mail send ended and how long it took, grouped per portal in a static
 * map, and turns a portal's records into a one-line summary. A caller creates a stat with
 * createStat when a send starts and calls finish with its outcome when it ends, and finish files
 * the record under the current portal. getStats or logStats later read that portal's list and can
 * also empty it.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SenderStatistics {
	public static ConcurrentHashMap<Long, List<SenderStatistics>> portalBasedStatsMap = new ConcurrentHashMap<Long, List<SenderStatistics>>();

	private static final String SEP = ";";
	private static Logger logger = Logger.getLogger(SenderStatistics.class.getName());

	/**
	 * Holds the creation time until finish replaces it with the elapsed milliseconds.
	 */
	long timeTaken = System.currentTimeMillis();
	SenderStatus status;

	SenderStatistics() {

	}

	static SenderStatistics createStat() {
		return new SenderStatistics();
	}

	enum SenderStatus {
		SUCCESS, FAILURE, FTAP
	};

	void finish(SenderStatus status) {
		timeTaken = System.currentTimeMillis() - timeTaken;
		this.status = status;
		setStatsMap(this);
	}

	/**
	 * Adds the finished stat to the list of the current portal (-1 for ESM operations).
	 */
	private static void setStatsMap(SenderStatistics stats) {
		Long Helpdesk = MailUtilities.isESMOperation() ? -1L : MDHThreadLocal.getHelpdesk();
		// putIfAbsent makes sure a list exists. The add then happens inside computeIfPresent, so
		// it runs under the map's atomic per-key update instead of on an ArrayList touched without
		// locking.
		portalBasedStatsMap.putIfAbsent(Helpdesk, new ArrayList<>());

		portalBasedStatsMap.computeIfPresent(Helpdesk, (key, list) -> {
			list.add(stats);
			return list;
		});
	}

	public static String getStats(Long helpdesk, boolean clearEntries) {
		StringBuilder sb = new StringBuilder(150);

		int successCount = 0;
		int failureCount = 0;
		int permitFailureCount = 0;

		double timeTaken = 0;

		List<SenderStatistics> statsList = new ArrayList<SenderStatistics>();

		// With clearEntries, the snapshot is taken and the key is reset to a fresh list in one
		// atomic step, so a concurrent finish adds to either the old list or the new one. An
		// absent key leaves statsList empty.
		portalBasedStatsMap.computeIfPresent(helpdesk, (key, value) -> {
			if (clearEntries) {
				statsList.addAll(value);
				return new ArrayList<>();
			} else {
				statsList.addAll(value);
				return value;
			}
		});

		if (statsList.size() > 0) {
			for (SenderStatistics senderStatistics : statsList) {
				switch (senderStatistics.status) {
					case SUCCESS:
						// Only successful sends add to the time total, while failures and FTAP
						// outcomes are counted but not timed.
						timeTaken += senderStatistics.timeTaken;
						successCount++;
						break;
					case FAILURE:
						failureCount++;
						break;
					case FTAP:
						permitFailureCount++;
						break;

					default:
						break;
				}
			}
		}

		// Each key is followed by two colons, for example portal::5;totaltime::2 minutes. With 3
		// successes totalling 90000 ms, totaltime is round(1.5) = 2 minutes and averagetime is
		// 30000 ms. With no successes, 0.0/0 is NaN and Math.round reports 0.
		sb.append("portal").append(":").append(":").append(helpdesk).append(SEP)

				.append("totaltime").append(":").append(":")
				.append(Math.round((double) timeTaken / 1000 / 60)).append(" minutes").append(SEP)

				.append("averagetime").append(":").append(":")
				.append(Math.round(timeTaken / successCount)).append(" ms").append(SEP)

				.append("totalmails").append(":").append(":")
				.append(successCount + failureCount + permitFailureCount).append(SEP)

				.append("successcount").append(":").append(":").append(successCount).append(SEP)

				.append("failurecount").append(":").append(":").append(failureCount).append(SEP)

				.append("permitfailurecount").append(":").append(":")
				.append(permitFailureCount);
		return sb.toString();
	}

	private static String getAndClearStats(Long helpdesk) {
		return getStats(helpdesk, true);
	}

	public static void logStats(Long helpdesk) {
		String stats = getAndClearStats(helpdesk);
		if (stats.isEmpty()) {
			return;
		}
		logger.log(Level.INFO, "{0}", stats);
	}
}
