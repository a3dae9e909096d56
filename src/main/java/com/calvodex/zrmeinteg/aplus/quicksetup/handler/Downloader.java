/*
 * Downloads a build file into a "meaplus" folder under the service desk home directory and records
 * its progress as attributes on the shared AplusQSUtil, which saveToJsonFile persists.
 * initiateDownload runs download on a new thread; download checks the network, builds the source
 * URL and target path, and deletes any old copy. doDownload then hands the transfer to
 * downloadFileInServer and measures the result. getDownloadedFileSizeInPercent sets
 * download_complete_status at 100 percent, and download then notifies and starts Installer.
 * getInstance must run first, because it sets the static aplusQSUtil that the static percentage
 * method also reads.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;

public class Downloader implements AplusQSConstants {

	private static SDResourceBundle bnd = null;
	private static String targetPath = null;
	private static Downloader downloader = null;
	private static com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil aplusQSUtil = null;

	public static Downloader getInstance() throws Exception {
		if (downloader == null) {
			downloader = new Downloader();
			// The resource bundle is loaded only once, with the singleton.
			bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		// The util reference is refreshed on every call, not only when the singleton is first
		// created.
		aplusQSUtil = AplusQSUtil.getInstance();
		return downloader;
	}

	public void download() throws Exception {
		ZRLogger.log(Level.INFO, "[QSdownload] download action started.");
		aplusQSUtil.addAplusAttribute("currentAction", "download");
		// The message starts as success, so each failure path below overwrites it with its own
		// text.
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		aplusQSUtil.addAplusAttribute("startDownloadTime", System.currentTimeMillis());
		File file = null;
		String generalErrMessage = bnd.getString("qsetup.download.failed") + " "
				+ bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
		String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer")
				: bnd.getString("sdp.common.servicedeskplus");
		// Both the URL and the home directory are required; otherwise the else branch saves a
		// generic error and throws.
		if (aplusQSUtil.getString("downloadBuildUrl") != null && aplusQSUtil.getServiceDeskHomeDir() != null) {
			try {
				// A failed check stores an internet-down message naming the plugin host and
				// rethrows before any file is touched.
				aplusQSUtil.IsNetAvailable();
			} catch (Exception ne) {
				ZRLogger.log(Level.SEVERE, " [QSdownload]Err in check net availablity due to ", ne);
				String errMessage = bnd.getString("qsetup.download.failed") + " "
						+ bnd.getString("qsetup.failed.internet.down", new Object[] { AplusQSUtil.pluginHostName });
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", errMessage);
				throw ne;
			}
			try {
				String defaultSourceUrlPath = aplusQSUtil.getString("downloadBuildUrl");
				String targetDirectory = aplusQSUtil.getServiceDeskHomeDir() + "meaplus";
				String sourceFile = aplusQSUtil.getString("sourceFile");
				// With no sourceFile nothing is downloaded and no error is raised; control goes on
				// to the completion check.
				if (sourceFile != null) {
					String targetFile;
					String urlStr;
					URL url = null;
					urlStr = defaultSourceUrlPath + sourceFile;
					url = new URL(urlStr);
					targetFile = targetDirectory + File.separator + sourceFile;
					// The path is kept both as executablePath and in the static targetPath; the
					// percentage method falls back to executablePath when targetPath is unset.
					aplusQSUtil.setExecutablePath(targetFile);
					file = new File(targetFile);
					targetPath = targetFile;
					aplusQSUtil.deleteFileIfExists(file);
					doDownload(urlStr);
				}
			} catch (UnknownHostException une) {
				String message = bnd.getString("qsetup.connect.internet.failed") + " "
						+ bnd.getString("qsetup.check.internet.setting", new Object[] { productName });
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
				throw une;
			} catch (Exception e) {
				aplusQSUtil.deleteFileIfExists(file);
				ZRLogger.log(Level.SEVERE, "[QSdownload] Err *** Cause::: ", e);
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
				throw e;
			} finally {
				// State is saved on success and on every failure alike.
				aplusQSUtil.saveToJsonFile();
			}
		} else {
			ZRLogger.log(Level.SEVERE, " [QSdownload] Err: download file set as null");
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
			aplusQSUtil.saveToJsonFile();
			throw new Exception("[QSdownload] download file set as null!!");
		}
		// This flag is set only when getDownloadedFileSizeInPercent reaches 100.
		if (aplusQSUtil.getBoolean("download_complete_status")) {
			Thread.sleep(3000);
			String fromUrl;
			try {
				fromUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				// Notification failures are only logged, so installation is still attempted.
				aplusQSUtil.sendDownloadDetailsToME(fromUrl);
			} catch (Exception e) {
				ZRLogger.log(Level.SEVERE, "[QSdownload] Err: Unable to notify analyticsplus due to ", e);
			}
			try {
				Installer.getInstance().install();
			} catch (Exception e) {
				ZRLogger.log(Level.SEVERE,
						" [QSdownload] Err: Unable to initiate install once download completed due to ", e);
			}
		}
	}

	public static int getDownloadedFileSizeInPercent() throws Exception {
		aplusQSUtil.setDownloadChkCount();
		int percentCompleted = 0;
		if(targetPath==null) {
			targetPath = aplusQSUtil.getString("executablePath");
		}
		// The division runs in long arithmetic, truncating to whole megabytes before widening,
		// e.g. 52,428,799 bytes gives 49.
		double downloadedFileSize = (new File(targetPath)).length() / 1024L / 1024L;
		// This throws if the attribute is missing or not numeric; the value is compared against
		// megabytes.
		long srcFileize = Long.parseLong(aplusQSUtil.getString("sourceFileTotalSize"));
		Double value = (downloadedFileSize * 100) / srcFileize;
		// Only values above 99.5 become 100, e.g. 199 of 200 MB gives exactly 99.5 and reports 99.
		if (value > 99.5) {
			percentCompleted = 100;
		} else {
			percentCompleted = value.intValue();
		}
		// Logging is limited to the 11–19 and 51–59 bands and anything above 95.
		if ((percentCompleted > 10 && percentCompleted < 20) || (percentCompleted > 50 && percentCompleted < 60)
				|| percentCompleted > 95) {
			ZRLogger.log(Level.INFO, "[QSdownload] percentCompleted :: {0}", percentCompleted);
		}
		aplusQSUtil.addAplusAttribute("downloadPercentage", percentCompleted);
		if (percentCompleted == 100) {
			ZRLogger.log(Level.INFO, "[QSdownload]  DOWNLOAD COMPLETE!!");
			aplusQSUtil.addAplusAttribute("download_complete_status", true);
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		}
		return percentCompleted;
	}

	/**
	 * The flag is persisted at once rather than waiting for a later save.
	 */
	public void setCanCalculateDownloadPercentage(boolean canDownload) throws Exception {
		aplusQSUtil.addAplusAttribute("canCalculateDownloadPercentage", canDownload);
		aplusQSUtil.saveToJsonFile();
	}

	void doDownload(String urlStr) throws Exception {
		InputStream inputStream = null;
		try {
			// Locking the singleton makes concurrent doDownload calls run one at a time.
			synchronized (this) {
				aplusQSUtil.deleteFileIfExists(new File(targetPath));
				aplusQSUtil.downloadFileInServer("DOWNLOAD_APLUS_BUILD");
				// This is measured once after the transfer returns, and the action then switches
				// to install whether or not 100 was reached.
				getDownloadedFileSizeInPercent();
				aplusQSUtil.addAplusAttribute("currentAction", "install");
				aplusQSUtil.saveToJsonFile();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		ZRLogger.log(Level.INFO, "[QSdownload]-doDownload done!");
	}

	/**
	 * Returns at once; any exception from download is only logged inside the new thread.
	 */
	public static void initiateDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getInstance().download();
				} catch (Exception e) {
					ZRLogger.log(Level.SEVERE, "[QSdownload] Err in initiateDownload::: ", e);
				}
			}
		}).start();
	}

	/**
	 * Resets the message and clears progress attributes without calling saveToJsonFile.
	 */
	public void removeDownloadSpecificAttributes() {
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("canCalculateDownloadPercentage");
		aplusQSUtil.removeAplusAttribute("startDownloadTime");
		aplusQSUtil.removeAplusAttribute("download_complete_status");
		aplusQSUtil.removeAplusAttribute("downloadPercentage");
	}

}
