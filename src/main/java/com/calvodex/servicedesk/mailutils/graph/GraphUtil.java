/*
 * Keeps Graph sends to one at a time across the JVM with a single-permit semaphore, and turns
 * comma-separated address text into Graph Recipient objects. Callers pair acquireLock with
 * releaseLock around a send and build the recipient lists with getRecipientList.
 */
package com.calvodex.servicedesk.mailutils.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.Recipient;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Helpers of sending mail through Graph: one send at a time per server, and recipients.
 */
public class GraphUtil
{
	/**
	 * It has one permit, so a second sender waits in acquireLock until the first one calls
	 * releaseLock.
	 */
	private static final Semaphore SEND_LOCK = new Semaphore(1);

	/** Whether this send got the lock within a minute. */
	public static boolean acquireLock() throws InterruptedException
	{
		// Returns false after 60 seconds without the permit, and the caller must then not send and
		// not release.
		return SEND_LOCK.tryAcquire(60, TimeUnit.SECONDS);
	}

	/**
	 * Call this only after acquireLock returned true: a release without a held permit adds a
	 * second permit, and two sends could then run at once.
	 */
	public static void releaseLock()
	{
		SEND_LOCK.release();
	}

	/** The recipients of a comma-separated address list; a list that does not parse is refused. */
	public static List<Recipient> getRecipientList(String addresses)
	{
		List<Recipient> recipients = new ArrayList<>();
		InternetAddress[] parsed;
		try
		{
			parsed = InternetAddress.parse(addresses);
		}
		catch (AddressException e)
		{
			// An AddressException becomes the Graph ClientException (unchecked), so callers do not
			// declare the parse failure.
			throw new ClientException("Wrong recipient addresses: " + addresses, e);
		}
		for (InternetAddress address : parsed)
		{
			Recipient recipient = new Recipient();
			recipient.emailAddress = new EmailAddress();
			recipient.emailAddress.address = address.getAddress();
			// This stays null when the address had no display name.
			recipient.emailAddress.name = address.getPersonal();
			recipients.add(recipient);
		}
		return recipients;
	}
}
