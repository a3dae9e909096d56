/*
 * Keeps the analytics add-on's quick setup as one JSON object, held in memory and saved as
 * AplusQuickSetup.json under the server's home, and runs the steps that read and fill it.
 * getInstance creates the single instance, loads the saved state and refreshes the download host's
 * name. Every attribute read or write locks the instance, and most steps save the whole object
 * after they change it. The steps run in order: install type and admin e-mail, the inputs fetched
 * from the download host, checkServerDetails, configureInputs writing install.properties, then the
 * build's download and its notice. invokeFlowScreenTask adds a save every 30 seconds until
 * stopFlowScreenTask ends it.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

/**
 * The state of the analytics add-on's quick setup (attributes kept in <server home>/AplusQuickSetup.json) and its steps:
 * install type, admin e-mail, the inputs from the download host, the server checks, the download of the build into
 * <server home>/meaplus/ and the notice of it.
 */
public class AplusQSUtil implements AplusQSConstants
{
	/**
	 * The value stored as a check's message when that check passes, so a message equal to it means
	 * success.
	 */
	public static final String successMessage = "success";
	/**
	 * Read once from the resource bundle when the instance is created, and appended to the failure
	 * message of the inputs request.
	 */
	public static String supportZipMsg;
	/**
	 * Refreshed on every getInstance call, so a changed system property shows in the messages that
	 * name the host.
	 */
	public static String pluginHostName;
	/**
	 * Created lazily by getInstance; every static entry point reaches the state through it.
	 */
	private static AplusQSUtil aplusQSUtil = null;
	/**
	 * Null while no periodic save runs; invokeFlowScreenTask and stopFlowScreenTask lock the class
	 * around it, so at most one executor exists.
	 */
	private static ScheduledExecutorService flowScreenTask = null;
	private final SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	/**
	 * The whole wizard state; replaced by loadAplusJson and deleteAplusJson, and otherwise only
	 * changed under the instance lock.
	 */
	private JSONObject aplusJson = new JSONObject();

	public static synchronized AplusQSUtil getInstance() throws Exception
	{
		// Only the first call loads the saved state, so later calls keep in-memory changes that
		// are not saved yet.
		if (aplusQSUtil == null)
		{
			aplusQSUtil = new AplusQSUtil();
			supportZipMsg = aplusQSUtil.bnd.getString("qsetup.support.zip");
			aplusQSUtil.loadAplusJson();
		}
		// Called on every getInstance, not only the first, so the host name follows the current
		// value of aplus.plugin.url.
		getPluginHostName();
		return aplusQSUtil;
	}

	/** The download host's address: system property aplus.plugin.url. */
	private static String getPluginURL()
	{
		return System.getProperty(APLUS_PLUGIN_URL_PROPERTY, "http://127.0.0.1:9311/");
	}

	public static String getPluginHostName()
	{
		pluginHostName = URI.create(getPluginURL()).getHost();
		return pluginHostName;
	}

	/** Saves the state every 30 seconds while the wizard is used, so that the download and install threads' progress outlives a restart. */
	public static synchronized void invokeFlowScreenTask()
	{
		if (flowScreenTask == null)
		{
			flowScreenTask = Executors.newSingleThreadScheduledExecutor();
			// Fixed delay, so the first save comes 30 seconds after the start, and each later one
			// 30 seconds after the previous save ends; a failed save is logged and the schedule
			// goes on.
			flowScreenTask.scheduleWithFixedDelay(() -> {
				try
				{
					getInstance().saveToJsonFile();
				}
				catch (Exception e)
				{
					ZRLogger.log(Level.SEVERE, "[QSwizard] state not saved", e);
				}
			}, 30, 30, TimeUnit.SECONDS);
		}
	}

	public static synchronized void stopFlowScreenTask()
	{
		if (flowScreenTask != null)
		{
			// shutdown lets a save that is already running finish; clearing the field lets a later
			// invokeFlowScreenTask start a new executor.
			flowScreenTask.shutdown();
			flowScreenTask = null;
		}
	}

	/** The server's home folder, ending with a separator. */
	public String getServiceDeskHomeDir()
	{
		return SDDataManager.getInstance().getRootDir();
	}

	private File getAplusDir()
	{
		return new File(getServiceDeskHomeDir() + APLUS_DIR);
	}

	private File getJsonFile()
	{
		return new File(getServiceDeskHomeDir() + APLUS_QS_JSON_FILE);
	}

	public synchronized void loadAplusJson() throws Exception
	{
		File file = getJsonFile();
		// A missing file gives an empty state, which is how a first run starts; a file that is not
		// valid JSON makes the constructor throw.
		aplusJson = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
	}

	public synchronized void saveToJsonFile() throws Exception
	{
		try (FileWriter writer = new FileWriter(getJsonFile(), StandardCharsets.UTF_8))
		{
			// Writes the whole object, indented by two spaces, over the previous file; the lock
			// keeps other threads from changing attributes while it is serialised.
			writer.write(aplusJson.toString(2));
		}
	}

	public synchronized void deleteAplusJson()
	{
		// Clears memory as well, so the next periodic save writes the empty state rather than the
		// old one.
		getJsonFile().delete();
		aplusJson = new JSONObject();
	}

	/** A copy of the state. */
	public synchronized JSONObject getAplusJson()
	{
		// Serialising and parsing again gives the caller an independent object, so its changes
		// never reach the state.
		return new JSONObject(aplusJson.toString());
	}

	public synchronized void addAplusAttribute(String key, Object value)
	{
		aplusJson.put(key, value);
	}

	public synchronized void removeAplusAttribute(String key)
	{
		aplusJson.remove(key);
	}

	/** The attribute as text; null where it is not set. */
	public synchronized String getString(String key)
	{
		Object value = aplusJson.opt(key);
		// JSONObject.NULL counts as unset like a missing key, while numbers and booleans come back
		// as text, for example true as "true".
		return value == null || JSONObject.NULL.equals(value) ? null : String.valueOf(value);
	}

	public synchronized boolean getBoolean(String key)
	{
		// org.json's optBoolean gives false for a missing key and accepts both a Boolean and the
		// text "true" in any case, which is why flags stored as "true" strings read as true here.
		return aplusJson.optBoolean(key);
	}

	public void setDefaultProps() throws Exception
	{
		// Both values are stored as text, the form the other steps also use for these flags.
		addAplusAttribute("LastLoadedScreen", "1");
		addAplusAttribute("isLicenseAgreed", "false");
		saveToJsonFile();
	}

	/** "same" installs on this server, which must run Linux or Windows; anything else leaves the install to the administrator. */
	public void setInstallType(String installType) throws Exception
	{
		addAplusAttribute("installType", installType);
		String osName = System.getProperty("os.name");
		// Example: os.name "Mac OS X" with installType "same" records the error; any other install
		// type clears it whatever the system.
		if ("same".equals(installType) && !osName.startsWith("Linux") && !osName.startsWith("Windows"))
		{
			addAplusAttribute("ostypeError", bnd.getString("qsetup.ostype.unsupported", new Object[] {osName}));
		}
		else
		{
			removeAplusAttribute("ostypeError");
		}
		saveToJsonFile();
	}

	/** A setup runs from the inputs screen on until its data sync is done. */
	public boolean isQuickSetupInProcess()
	{
		return getString("currentAction") != null && !getBoolean("isIntegrationEnabled");
	}

	public void setAdminEmail(String adminEmail) throws Exception
	{
		if (!adminEmail.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			throw new Exception("[QSetupError] not an e-mail address: " + adminEmail);
		}
		addAplusAttribute("aplusAdminEmail", adminEmail.trim());
		saveToJsonFile();
	}

	/** The network proxy given in the wizard (its password encrypted), else the server's proxy settings; null for none. */
	private HashMap<String, String> getProxy() throws Exception
	{
		// The wizard's own proxy wins only when its host is set; port and user name may then be
		// null in the map.
		if (getString("network_proxy_host") == null)
		{
			return HttpClientUtil.fetchProxyDetails();
		}
		HashMap<String, String> proxy = new HashMap<>();
		proxy.put("proxyHost", getString("network_proxy_host"));
		proxy.put("proxyPort", getString("network_proxy_port"));
		proxy.put("proxyUsername", getString("network_proxy_username"));
		// The stored password is kept encrypted and is decrypted only here, when a request needs
		// it.
		proxy.put("proxyPassword", getString("network_proxy_password") == null ? null : new EnDecryptAES256Impl().decrypt(getString("network_proxy_password")));
		return proxy;
	}

	/** Asks the download host for the setup's inputs (where the build is, its file, size and needs) and keeps them as attributes. */
	public void setZCreatorInputs() throws Exception
	{
		try (CloseableHttpClient client = (CloseableHttpClient) HttpClientUtil.getHttpClient(getProxy()))
		{
			HttpResponse response = client.execute(new HttpGet(getPluginURL() + "inputs?installType=" + getString("installType")));
			// The body is read before the status is checked, so the response is consumed whatever
			// the answer.
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new Exception("[QSetupError] the inputs were answered " + response.getStatusLine());
			}
			JSONObject inputs = new JSONObject(body);
			// Every top-level key of the answer becomes an attribute and overwrites a same-named
			// one, for example requiredSpaceInMB, installDir, downloadBuildUrl and sourceFile,
			// which the later steps read.
			for (String key : inputs.keySet())
			{
				addAplusAttribute(key, inputs.get(key));
			}
			addAplusAttribute("PrechkStatus_Is_ZCreatorInputGot", "true");
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.SEVERE, "[QSetupErr] the setup inputs could not be read", e);
			addAplusAttribute("PrechkStatus_Is_ZCreatorInputGot", "false");
			addAplusAttribute("APLUS_GET_ZCREATOR_INPUT_MESSAGE", bnd.getString("qsetup.failed.internet.down", new Object[] {pluginHostName}) + " " + supportZipMsg);
		}
		saveToJsonFile();
	}

	/** Throws where the download host can't be reached, directly or through the proxy. */
	public void IsNetAvailable() throws Exception
	{
		boolean available = HttpClientUtil.checkConnectivity(getPluginURL(), getProxy());
		// Stores the result without saving it; checkServerDetails saves after all its checks.
		addAplusAttribute("isNetAvailable", String.valueOf(available));
		addAplusAttribute("INTERNET_AVAIL_MESSAGE", available ? successMessage : bnd.getString("qsetup.failed.internet.down", new Object[] {pluginHostName}));
		if (!available)
		{
			throw new ConnectException(getPluginURL() + " cannot be reached");
		}
	}

	/**
	 * The checks before the download, each keeping its message (the success message where it passes): the download host
	 * reached, the add-on's folder writable, the disk space the inputs ask for, and no earlier installation there.
	 */
	public boolean checkServerDetails() throws Exception
	{
		addAplusAttribute("isPreChkStarted", true);
		// The inputs are fetched only once; removePreChkAttributes clears the flag so that a new
		// run fetches them again.
		if (!getBoolean("PrechkStatus_Is_ZCreatorInputGot"))
		{
			setZCreatorInputs();
			if (!getBoolean("PrechkStatus_Is_ZCreatorInputGot"))
			{
				// Without inputs none of the checks runs, since the space and folder checks need
				// requiredSpaceInMB and installDir.
				throw new Exception("[QSetupError] no setup inputs");
			}
		}
		boolean passed = true;
		try
		{
			IsNetAvailable();
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.INFO, "[QSetup] download host not reached: {0}", e.getMessage());
			passed = false;
		}
		File aplusDir = getAplusDir();
		// A missing folder is created here, so a later configureInputs can write into it.
		boolean writable = (aplusDir.isDirectory() || aplusDir.mkdirs()) && Files.isWritable(aplusDir.toPath());
		addAplusAttribute("READ_WRITE_ALLOW_MESSAGE", writable ? successMessage : bnd.getString("qsetup.prechk.write.denied", new Object[] {aplusDir.getPath()}));
		long requiredMB = Long.parseLong(getString("requiredSpaceInMB"));
		// Usable bytes are cut down to whole MB: 5,368,709,120 bytes give 5120, which meets a
		// requirement of 5000.
		boolean spaceAvailable = new File(getServiceDeskHomeDir()).getUsableSpace() / 1024 / 1024 >= requiredMB;
		addAplusAttribute("SPACE_AVAILABILITY_MESSAGE", spaceAvailable ? successMessage : bnd.getString("qsetup.prechk.space.low", new Object[] {requiredMB}));
		File installDir = new File(aplusDir, getString("installDir"));
		// An existing install folder under meaplus counts as a failed check, and its message names
		// the path.
		addAplusAttribute("NO_INSTALLATION_FOUND_MESSAGE", installDir.exists() ? bnd.getString("qsetup.prechk.installation.found", new Object[] {installDir.getPath()}) : successMessage);
		addAplusAttribute("PrechkStatus_Is_AllChecks_done", true);
		saveToJsonFile();
		// True only when all four checks pass; the messages of every check are saved even when one
		// fails.
		return passed && writable && spaceAvailable && !installDir.exists();
	}

	/** Writes the install's inputs for the server to read at its start: a free port, the admin e-mail and this server's address. */
	public boolean configureInputs()
	{
		Properties inputs = new Properties();
		// Port 0 asks the system for a free port; the socket is closed when the block ends, so the
		// port is only known to be free at that moment.
		try (ServerSocket socket = new ServerSocket(0))
		{
			inputs.setProperty("port", String.valueOf(socket.getLocalPort()));
			// Properties refuses null values, so an unset admin e-mail throws here and the method
			// answers false.
			inputs.setProperty("adminEmail", getString("aplusAdminEmail"));
			inputs.setProperty("helpdeskUrl", ServiceDeskUtil.getInstance().getServerURL());
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.SEVERE, "[QSetupErr] the install inputs could not be made", e);
			return false;
		}
		// Writes into the meaplus folder, which must already exist, as checkServerDetails ensures.
		try (FileWriter writer = new FileWriter(new File(getAplusDir(), APLUS_INSTALL_PROPERTIES), StandardCharsets.UTF_8))
		{
			inputs.store(writer, "Inputs of the analytics add-on's install");
			// The port is stored only once the file is written, and the state is not saved here.
			addAplusAttribute("aplusPort", inputs.getProperty("port"));
			return true;
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.SEVERE, "[QSetupErr] the install inputs could not be written", e);
			return false;
		}
	}

	public void setExecutablePath(String executablePath)
	{
		// Stored without saving; downloadFileInServer writes the build to this path.
		addAplusAttribute("executablePath", executablePath);
	}

	public void deleteFileIfExists(File file)
	{
		if (file != null && file.exists())
		{
			// The result of delete is not checked, so a file that cannot be removed stays without
			// notice.
			file.delete();
		}
	}

	public synchronized void setDownloadChkCount()
	{
		// An absent count reads as 0, so the first call stores 1; the state is not saved here.
		aplusJson.put("downloadChkCount", aplusJson.optInt("downloadChkCount") + 1);
	}

	public boolean isDownloadCanBeCalculated()
	{
		return getBoolean("canCalculateDownloadPercentage");
	}

	/** DOWNLOAD_APLUS_BUILD: the build (downloadBuildUrl + sourceFile) into executablePath; its size can be watched as it grows. */
	public void downloadFileInServer(String downloadType) throws Exception
	{
		if (!"DOWNLOAD_APLUS_BUILD".equals(downloadType))
		{
			throw new IllegalArgumentException(downloadType);
		}
		try (CloseableHttpClient client = (CloseableHttpClient) HttpClientUtil.getHttpClient(getProxy()))
		{
			// The build's address is the download folder and file name from the setup inputs,
			// joined with nothing in between.
			HttpResponse response = client.execute(new HttpGet(getString("downloadBuildUrl") + getString("sourceFile")));
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new Exception("[QSdownload] the build was answered " + response.getStatusLine());
			}
			// Set only after a 200 answer, just before the file starts to grow.
			Downloader.getInstance().setCanCalculateDownloadPercentage(true);
			File target = new File(getString("executablePath"));
			// Creates the target's folders, and the stream then overwrites any earlier file at
			// that path.
			target.getParentFile().mkdirs();
			try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(target))
			{
				in.transferTo(out);
			}
		}
	}

	/** Tells the download host that this server (fromUrl) downloaded the build. */
	public void sendDownloadDetailsToME(String fromUrl) throws Exception
	{
		List<NameValuePair> details = new ArrayList<>();
		details.add(new BasicNameValuePair("from", fromUrl));
		details.add(new BasicNameValuePair("sourceFile", getString("sourceFile")));
		details.add(new BasicNameValuePair("email", getString("aplusAdminEmail")));
		HttpPost post = new HttpPost(getPluginURL() + "downloads");
		// Sent as an URL-encoded form with the fields from, sourceFile and email, posted to the
		// host's downloads path.
		post.setEntity(new UrlEncodedFormEntity(details, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = (CloseableHttpClient) HttpClientUtil.getHttpClient(getProxy()))
		{
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new Exception("[QSdownload] the download notice was answered " + response.getStatusLine());
			}
		}
	}

	public boolean isIsIntegInitiated()
	{
		return getBoolean("isIntegInitiated");
	}

	public void clearNetworkProxySettings() throws Exception
	{
		// After this, getProxy falls back to the server's own proxy settings.
		for (String key : new String[] {"network_proxy_host", "network_proxy_port", "network_proxy_username", "network_proxy_password"})
		{
			removeAplusAttribute(key);
		}
		saveToJsonFile();
	}

	/** Forgets the checks before the download and their inputs, so that they run again. */
	public void removePreChkAttributes()
	{
		for (String key : new String[] {"isPreChkStarted", "PrechkStatus_Is_ZCreatorInputGot", "PrechkStatus_Is_AllChecks_done", "APLUS_GET_ZCREATOR_INPUT_MESSAGE", "isNetAvailable",
				"INTERNET_AVAIL_MESSAGE", "READ_WRITE_ALLOW_MESSAGE", "SPACE_AVAILABILITY_MESSAGE", "NO_INSTALLATION_FOUND_MESSAGE", "APLUS_SERVER_CHECK_MESSAGE", "errMsgCount"})
		{
			// The state is not saved here, and because PrechkStatus_Is_ZCreatorInputGot is
			// removed, the next checkServerDetails fetches the inputs again.
			removeAplusAttribute(key);
		}
	}

	/** Removes <server home>/meaplus with the build and its install. */
	public static void removeMEAPlussDir() throws Exception
	{
		// Commons IO deletes the folder with all its contents and does nothing when the folder
		// does not exist.
		FileUtils.deleteDirectory(getInstance().getAplusDir());
	}
}
