package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

/**
 * Names of the analytics add-on's quick setup: its state file and folder under the server's home, and the setting of its
 * download host.
 */
public interface AplusQSConstants
{
	/** The wizard's state, kept between requests and restarts. */
	String APLUS_QS_JSON_FILE = "AplusQuickSetup.json";
	/** Where the build is downloaded, unpacked and run. */
	String APLUS_DIR = "meaplus";
	/** The inputs of the install, which the installed server reads at its start. */
	String APLUS_INSTALL_PROPERTIES = "install.properties";
	/** The system property with the address of the download host, which also answers the setup inputs. */
	String APLUS_PLUGIN_URL_PROPERTY = "aplus.plugin.url";
}
