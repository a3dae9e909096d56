/*
 * Drives the install stage of the quick setup as a chain of calls: install, then
 * getInstallationProgressStatus, then checkAndStartAplus, then checkInstallComplete. Every stage
 * stores its flags and message as AplusQSUtil attributes and saves them with saveToJsonFile before
 * calling the next. A failure therefore stops the chain with the flags reached so far. The remove
 * methods clear groups of those flags, and tryDownloadAndInstallAgain clears both download and
 * install flags before starting a fresh download.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

/**
 * Installs the downloaded build: unpacks it into <server home>/meaplus/, checks that its server program is there, starts it
 * with the install inputs and waits for it to answer; then the integration is pointed at it. Each stage goes on to the next
 * and leaves its flag, so that a retry starts at the stage that did not finish.
 */
public class Installer implements AplusQSConstants
{
	/**
	 * Created lazily inside the synchronized getInstance, so every caller shares one instance.
	 */
	private static Installer installer = null;
	/**
	 * Messages use the server's default locale, not the user's.
	 */
	private final SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();

	public static synchronized Installer getInstance()
	{
		if (installer == null)
		{
			installer = new Installer();
		}
		return installer;
	}

	private String getFailureMessage() throws Exception
	{
		// Joins the install-failed text, the unknown-exception text and the support-zip hint with
		// single spaces.
		return bnd.getString("qsetup.install.failed") + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
	}

	private File getAplusDir() throws Exception
	{
		return new File(AplusQSUtil.getInstance().getServiceDeskHomeDir() + APLUS_DIR);
	}

	/** Unpacks the build; a build that is no zip is downloaded again on retry. */
	public void install() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		ZRLogger.log(Level.INFO, "[QSinstall] install started.");
		aplusQSUtil.addAplusAttribute("currentAction", "install");
		// The message is reset to success at the start so an earlier failure text does not linger.
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
		File aplusDir = getAplusDir();
		try (ZipFile build = new ZipFile(aplusQSUtil.getString("executablePath")))
		{
			for (ZipEntry entry : java.util.Collections.list(build.entries()))
			{
				File file = new File(aplusDir, entry.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
				// the folder and is rejected; the appended separator stops a sibling folder whose
				// name merely begins with the install folder's name from passing the prefix test.
				String dirPath = aplusDir.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator))
				{
					// Thrown inside the try, so the general catch handles it: failure message, no
					// retry-download flag.
					throw new Exception("[QSinstall] the build has an entry outside the install folder: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Parents are created for files too, since a zip need not list a directory entry
				// before its files.
				file.getParentFile().mkdirs();
				try (InputStream in = build.getInputStream(entry); OutputStream out = new FileOutputStream(file))
				{
					in.transferTo(out);
				}
			}
			// Set only after every entry is written, so a partial unpack leaves it unset.
			aplusQSUtil.addAplusAttribute("isInstallCmdExecuted", true);
		}
		catch (java.util.zip.ZipException e)
		{
			// ZipException is caught ahead of the general Exception, so a build that cannot be
			// opened as a zip is flagged for a fresh download instead of a plain failure.
			ZRLogger.log(Level.SEVERE, "[QSinstall] the build is no zip", e);
			aplusQSUtil.addAplusAttribute("tryDownloadAndInstallAgain", true);
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", getFailureMessage());
			aplusQSUtil.saveToJsonFile();
			return;
		}
		catch (Exception e)
		{
			fail("[QSinstall] the build could not be unpacked", e);
			return;
		}
		// Saved before the next stage, so the flag persists if that stage fails.
		aplusQSUtil.saveToJsonFile();
		getInstallationProgressStatus();
	}

	/** The unpacked install is complete when its server program is there; else the whole install is done again on retry. */
	public void getInstallationProgressStatus() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		// The jar is looked for at <install folder>/<installDir>/<serverJar>, both names taken
		// from stored attributes.
		File serverJar = new File(new File(getAplusDir(), aplusQSUtil.getString("installDir")), aplusQSUtil.getString("serverJar"));
		if (!serverJar.isFile())
		{
			aplusQSUtil.addAplusAttribute("removeAllInstallAttributes", true);
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", getFailureMessage());
			aplusQSUtil.saveToJsonFile();
			return;
		}
		aplusQSUtil.addAplusAttribute("install_progress_status", true);
		aplusQSUtil.saveToJsonFile();
		checkAndStartAplus();
	}

	/** Starts the installed server with the install inputs (its log is meaplus/<installDir>/server.log) and waits up to a minute for it to answer. */
	public void checkAndStartAplus() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		String serverURL = "http://localhost:" + aplusQSUtil.getString("aplusPort");
		try
		{
			// If something already answers on the port, no process is started and the wait below
			// passes at once.
			if (!HttpClientUtil.checkConnectivity(serverURL + "/", null))
			{
				File installDir = new File(getAplusDir(), aplusQSUtil.getString("installDir"));
				// Runs the java binary of the current runtime, with the install properties file's
				// absolute path as the jar's argument.
				ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-jar",
						aplusQSUtil.getString("serverJar"), new File(getAplusDir(), APLUS_INSTALL_PROPERTIES).getAbsolutePath());
				// The child's error stream is merged into its output and both go to server.log;
				// the process handle is not kept.
				builder.directory(installDir).redirectErrorStream(true).redirectOutput(new File(installDir, "server.log")).start();
			}
			// Polls once a second for at most 60 tries, stopping early as soon as the server
			// answers.
			for (int i = 0; i < 60 && !HttpClientUtil.checkConnectivity(serverURL + "/", null); i++)
			{
				Thread.sleep(1000);
			}
			// The check after the loop decides the outcome, so a server that first answers on the
			// last poll still counts.
			if (!HttpClientUtil.checkConnectivity(serverURL + "/", null))
			{
				throw new Exception("[QSinstall] the analytics server does not answer at " + serverURL);
			}
		}
		catch (Exception e)
		{
			fail("[QSinstall] the analytics server did not start", e);
			return;
		}
		// The integration is pointed at the server only once it answers, and the report client is
		// reset so later calls use the new URL.
		ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.APLUS_SERVER_URL, serverURL);
		ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.ZROP, "true");
		ReportClientWrapper.getInstance().resetReportClient();
		aplusQSUtil.addAplusAttribute("isAplusStarted", true);
		aplusQSUtil.saveToJsonFile();
		checkInstallComplete();
	}

	public void checkInstallComplete() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		// Both the stored flag and a live answer at the configured URL are needed; a server that
		// has stopped since starting gives false.
		boolean complete = aplusQSUtil.getBoolean("isAplusStarted") && HttpClientUtil.checkConnectivity(ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.APLUS_SERVER_URL) + "/", null);
		aplusQSUtil.addAplusAttribute("isInstallComplete", complete);
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", complete ? AplusQSUtil.successMessage : getFailureMessage());
		aplusQSUtil.saveToJsonFile();
		ZRLogger.log(Level.INFO, "[QSinstall] install complete: {0}", complete);
	}

	public void tryDownloadAndInstallAgain() throws Exception
	{
		// Flags are cleared before the new download starts, so the new run begins with no download
		// or install flags set.
		Downloader.getInstance().removeDownloadSpecificAttributes();
		removeInstallSpecificAttributes();
		Downloader.initiateDownload();
	}

	private void fail(String message, Exception e) throws Exception
	{
		ZRLogger.log(Level.SEVERE, message, e);
		AplusQSUtil.getInstance().addAplusAttribute("APLUS_INSTALL_MESSAGE", getFailureMessage());
		AplusQSUtil.getInstance().saveToJsonFile();
	}

	private void remove(String... keys) throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		// Clearing any group of flags also resets the install message to success.
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
		for (String key : keys)
		{
			aplusQSUtil.removeAplusAttribute(key);
		}
	}

	public void removeInstallSpecificAttributes() throws Exception
	{
		// Clears the flags of every stage.
		remove("removeAllInstallAttributes", "tryDownloadAndInstallAgain", "isInstallCmdExecuted", "install_progress_status", "isAplusStarted", "isInstallComplete");
	}

	public void removeInitAttributes() throws Exception
	{
		// Clears the flags of the unpack stage.
		remove("tryDownloadAndInstallAgain", "isInstallCmdExecuted");
	}

	public void removePrgAttributes() throws Exception
	{
		// Clears the flags of the jar check.
		remove("removeAllInstallAttributes", "install_progress_status");
	}

	public void removeCompleteAttributes() throws Exception
	{
		// Clears the flags of the start and completion stages.
		remove("isAplusStarted", "isInstallComplete");
	}
}
