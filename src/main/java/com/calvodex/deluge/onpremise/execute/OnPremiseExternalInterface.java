/*
 * Normalizes date and timestamp values into a given format and time zone, and sends mail from
 * scripts through the service desk notification factory. Date conversion picks its path by the
 * value's runtime type: SQL dates, timestamps, or other values parsed from their text. Mail
 * sending joins the recipient lists into comma-separated strings. It then chooses HTML or plain
 * content from a service desk setting.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.SystemProperties;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremiseExternalInterface extends ExternalInterfaceImpl{

	public OnPremiseExternalInterface(SystemProperties sys) {
		super(sys);
	}
	
	private static final Logger LOGGER = Logger.getLogger(OnPremiseExternalInterface.class.getName());
	
	
	@Override
	public Object convertDateTimeValue(String dateFormat, String timeZone, Object value) {
		// A SQL date gets the current wall-clock time appended so it can be parsed as a date-time
		// between the two zones. The time part is then dropped again.
		if (value instanceof java.sql.Date) {
			java.util.Date dateVal = (Date) value;
			try {
				// The parts are plain ints with no zero padding, so at 9:05:07 this yields "
				// 9:5:7".
				String time = " "+ new Timestamp(System.currentTimeMillis()).getHours() + ":" + new Timestamp(System.currentTimeMillis()).getMinutes() + ":" + new Timestamp(System.currentTimeMillis()).getSeconds();
				dateVal = (Timestamp) DataTypes.convertStringToDate(
						dateVal.toString() + time, dateFormat,
						timeZone, getTimeZone());
				// Rebuilds the value from year, month and day only, so the returned object is a
				// date without the borrowed time.
				dateVal = new Date(dateVal.getYear(),dateVal.getMonth(),dateVal.getDate());
			} catch (ParseException e) {
				// If parsing fails, the caller gets the original date back unchanged.
				dateVal = (Date) value;
			}
			return dateVal;
		} else if (value instanceof Timestamp) {
			// Timestamps carry a time part, so the pattern is extended; "dd-MM-yyyy" becomes
			// "dd-MM-yyyy HH:mm:ss".
			dateFormat = dateFormat + " HH:mm:ss";
			Timestamp dateVal = (Timestamp) value;
			try {
				dateVal = (Timestamp) DataTypes.convertStringToDate(
						dateVal.toString(), dateFormat,
						timeZone, getTimeZone());
			} catch (ParseException e) {
				dateVal = (Timestamp) value;
			}
			return dateVal;
		} else {
			// Any other value is parsed from its text with the given format, and the result
			// becomes a SQL date. With no format, the value is returned as is.
			if (dateFormat != null) {
				DateFormat df = new SimpleDateFormat(dateFormat);
				try {
					if (timeZone != null)
						df.setTimeZone(TimeZone.getTimeZone(timeZone));
					java.util.Date theDate = df.parse(value.toString());
					if (value instanceof Timestamp)
						return new Timestamp(theDate.getTime());
					Calendar cd = Calendar.getInstance();
					cd.setTime(theDate);
					return new java.sql.Date(cd.getTimeInMillis());
				} catch (ParseException pe) {
					LOGGER.log(Level.WARNING,
							"Unable to parse the date or timestamp value : {0}", pe);//No I18N
					// A parse failure is only logged; the original value is returned rather than
					// an error.
					return value;
				}
			} else {
				return value;
			}
		}
	}
	
	@Override
	public void executeMailTask(MailClient mailClient) throws Exception {
		List<String> toAddress = mailClient.getToAddr();
		List<String> getCCAddr = mailClient.getCCAddr();
		String fromAddress = mailClient.getFromAddr();
		String message = mailClient.getMessage();
		String subject = mailClient.getSubject();
		// Null lists give empty strings; ["a@x", "b@x"] becomes "a@x,b@x".
		String toStr = "";
		String ccStr = "";
		if(toAddress != null) {
			for(int i=0;i<toAddress.size();i++) {
				if("".equals(toStr)) {
					toStr = toAddress.get(i);
				}else {
					toStr = toStr+","+toAddress.get(i);
				}
			}
		}
		if(getCCAddr != null) {
			for(int i=0;i<getCCAddr.size();i++) {
				if("".equals(ccStr)) {
					ccStr = getCCAddr.get(i);
				}else {
					ccStr = ccStr+","+getCCAddr.get(i);
				}
			}
		}
		// A service desk setting decides whether the message body is sent as HTML.
		Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
		if(isHTML) {
			NotificationFactory.getInstance().sendMailNotification(fromAddress, toStr, subject, message, ccStr, "text/html", null, null, null, null, null);
		}else {
			// A null content type here leaves the content type to the notification factory's
			// default.
			NotificationFactory.getInstance().sendMailNotification(fromAddress, toStr, subject, message, ccStr, null, null, null, null, null, null);
		}	
	}

}
