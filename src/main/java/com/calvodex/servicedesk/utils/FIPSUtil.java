/*
 * Checks that an installation flagged for FIPS in customer-config.xml really has a FIPS-ready
 * database, JRE, password hashing and HTTPS connector, and stops with an IllegalStateException
 * when it does not. The flag is read once in the static initializer. validateFIPSMode then runs
 * the database, JRE, password-hash and connector checks in that order, and the first failure ends
 * the run through logAndthrowIllegalStateException. When the flag is off, it still fails if the
 * AaaPassword schema already defaults to the FIPS hash, so a database prepared for FIPS cannot run
 * with the flag off.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FIPSUtil {

	/**
	 * Fixed when the class initializes and never re-read, so a change to customer-config.xml needs
	 * a restart to take effect.
	 */
	private static final Boolean IS_FIPS_ENABLED;

	/**
	 * Lazily created without synchronization, so concurrent first calls may each build an
	 * instance; the class keeps no per-instance state.
	 */
	private static FIPSUtil fipsUtil;
	private static final String POSTGRES = "postgres";
	private static final String MSSQL = "mssql";

	private static final Logger logger = Logger.getLogger(FIPSUtil.class.getName());


	static {

		// Any failure here, including a missing or unreadable file, is rethrown as
		// RuntimeException, which makes class initialization fail and leaves FIPSUtil unusable for
		// the rest of the run.
		try {

			String fileName = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator
					+ "customer-config.xml";

			ConfigurationParser parser = new ConfigurationParser(fileName);

			// Boolean.parseBoolean yields true only for "true" in any letter case; an absent key
			// gives null and so false, meaning FIPS is off.
			IS_FIPS_ENABLED = Boolean
					.parseBoolean(parser.getConfigurationValue("fips.file.changes.configured"));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while reading customer-config.xml file when validating FIPS mode.", e);
			throw new RuntimeException(
					"Error while reading customer-config.xml file when validating FIPS mode. Error Message :"
							+ e.getMessage());
		}

	}

	private FIPSUtil() {
	}

	public static boolean isFIPSModeEnabled() {
		return IS_FIPS_ENABLED;
	}

	public static FIPSUtil getInstance() {
		if (fipsUtil == null) {
			fipsUtil = new FIPSUtil();
		}
		return fipsUtil;
	}

	/**
	 * 
	 * Function to validate if FIPS specific details are set and configured
	 * correctly
	 * 
	 * @throws Exception
	 */
	public void validateFIPSMode() throws Exception {

		// The order matters only for which failure is reported, because each check throws on its
		// first problem and the later checks are then not run.
		if (isFIPSModeEnabled()) {
			logger.log(Level.INFO, "Starting to Validating FIPS mode");
			validateDB();
			validateJRE();
			validatePasswordHash();
			validateConnection();
			logger.log(Level.INFO, "Successfully ended Validation of FIPS mode");
		} else if (isFipsSpecificPasswordHashingAlgorithm()) {
			logAndthrowIllegalStateException("FIPS mode is not enabled in setup, while DB is configured for FIPS. Please enable FIPS mode in setup.");
		} else {
			logger.log(Level.INFO, "FIPS mode is not enabled");
		}

	}

	/**
	 * Validates the password hashing algorithm and password length for PostgreSQL
	 * users.
	 *
	 * @param url                The JDBC connection URL.
	 * @param defaultAuthMode    The expected default authentication mode.
	 * @param usernamePassword   A map containing usernames and their passwords.
	 * @throws Exception       If a database error occurs or any validation fails.
	 */
	private void validatePgAlgorithmAndPassword(String url, String defaultAuthMode,
			HashMap<String, String> usernamePassword) throws Exception {

		logger.log(Level.INFO,
				"Validating Password hashing algorithm and password length of postgres users for FIPS mode");

		// Opens one connection as the postgres superuser, using the password kept under that key
		// in the map, and runs every per-user query through it.
		try (Connection connection = DriverManager.getConnection(url, POSTGRES,
				usernamePassword.get(POSTGRES))) {

			for (Map.Entry<String, String> userCreds : usernamePassword.entrySet()) {
				// Returns true only when the stored role password begins with the SCRAM-SHA-256
				// prefix, for example an md5-hashed password gives false.
				String algoCheck = "SELECT rolpassword ~ '^SCRAM-SHA-256\\$' AS has_upgraded FROM pg_authid where rolname::text = ?::text";

				try (DataSet ds = RelationalAPI.getInstance().executeQuery(connection, algoCheck,
						new Object[] { userCreds.getKey() })) {
					// If pg_authid has no row for the name, ds.next() is false and the algorithm
					// check passes silently for that user; only the length check below still
					// applies.
					if (ds.next() && Boolean.FALSE.equals(ds.getAsBoolean(1))) {
						logAndthrowIllegalStateException("Password algorithm of postgres user:" + userCreds.getKey()
								+ " is not in scram-sha256 hash");
					}
				}

				// Checks the plain password held in the map, not the stored hash; for example a
				// 12-character password fails because 12 < 16.
				int minimumLength = 16;
				if (userCreds.getValue().length() < minimumLength) {
					logAndthrowIllegalStateException("Password length of postgres user:" + userCreds.getKey()
							+ " is less than " + minimumLength + " characters");
				}

			}
			String defaultAlgoInDB = null;

			// Reads the server-wide default used for newly set passwords, which is separate from
			// the per-role hashes checked above.
			try (DataSet ds = RelationalAPI.getInstance().executeQuery("show password_encryption", connection)) {
				if (ds.next()) {
					defaultAlgoInDB = ds.getAsString(1);
				}
			}

			// Objects.equals also treats an empty result (defaultAlgoInDB still null) as a
			// failure.
			if (!Objects.equals(defaultAlgoInDB, "scram-sha-256")) {
				logAndthrowIllegalStateException(
						"password_encryption is not set to scram-sha-256 in bundled PostgreSQL database");
			}

		}

		// Runs after the connection is closed because it checks only the configured value from
		// database_params.conf, with "md5" assumed when the property is absent.
		if (!"scram-sha-256".equals(defaultAuthMode)) {
			logAndthrowIllegalStateException("default authmode is not set to scram-sha-256 in database_params.conf");
		}

	}

	/**
	 * 
	 * Function to validate if database is in FIPS mode
	 * 
	 * @throws Exception
	 */
	private void validateDB() throws Exception {

		logger.log(Level.INFO, "Validating DB for FIPS mode");

		// Only "postgres" and "mssql" get checks below; any other DBName passes validateDB with no
		// checks.
		String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
		Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
		String url = dbProps.getProperty("url");

		/**
		 * FIPS validation for bundled postgres database
		 */
		if (POSTGRES.equals(databaseName)) {
			// The bundled server is required because the checks below read pg_authid and depend on
			// the stored superuser password.
			if (!RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
				logAndthrowIllegalStateException("External PostgreSQL database is not supported in FIPS mode");
			}

			// The superuser password is taken from the DBCredentialsAudit row whose USERNAME is
			// postgres; getFirstValue reads PASSWORD from the first matching row.
			String superUserPassword = (String) DataAccessUtil.getInstance()
					.get(QueryConstructor.get("DBCredentialsAudit",
							new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), POSTGRES, 0),
							new String[] { "USERNAME", "PASSWORD" }))
					.getFirstValue("DBCredentialsAudit", "PASSWORD");

			HashMap<String, String> usernamePassword = new HashMap<>();
			usernamePassword.put(POSTGRES, superUserPassword);
			// Keys are user names, so if the application user or the read-only user is also named
			// postgres, its password replaces the superuser one under that key and is the one used
			// to connect.
			usernamePassword.put(dbProps.getProperty("username"), dbProps.getProperty("password"));
			usernamePassword.put(dbProps.getProperty("rodatasource.username"),
					CryptoUtil.decrypt(dbProps.getProperty("rodatasource.password")));

			validatePgAlgorithmAndPassword(url, dbProps.getProperty("db.default.authmode", "md5"), usernamePassword);

		}
		/**
		 * FIPS validation for mssql database
		 */
		else if (MSSQL.equals(databaseName))  {
			// Both flags must appear as literal substrings of the JDBC URL, for example
			// ";encrypt=true;trustServerCertificate=false" passes, while "encrypt=TRUE" fails
			// because the match is case-sensitive.
			if (!url.contains("encrypt=true") || !url.contains("trustServerCertificate=false")) {
				logAndthrowIllegalStateException("SSL Connection is not enabled for MS SQL Server");
			}

		}

	}

	/**
	 * 
	 * Function to check if the password hashing algorithm is FIPS compliant or not
	 * 
	 * @return true if FIPS compliant, false otherwise
	 * @throws MetaDataException
	 */
	private boolean isFipsSpecificPasswordHashingAlgorithm() throws MetaDataException {
		logger.log(Level.INFO, "Checking if the password hashing algorithm is FIPS compliant");
		// Reads the schema's default value for the ALGORITHM column, not the algorithm stored on
		// existing password rows.
		ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM");
		return "PBKDF2WithHmacSHA512".equals(cd.defaultValue().toString());
	}

	/**
	 * 
	 * Function to validate the algorithm applied for password hashing
	 * 
	 * @throws IllegalStateException
	 * @throws MetaDataException
	 */
	private void validatePasswordHash() throws IllegalStateException, MetaDataException {

		logger.log(Level.INFO, "Validating Password hashing algorithm for FIPS mode");

		// Looked up only to put the current default into the error message; the decision itself is
		// made by isFipsSpecificPasswordHashingAlgorithm.
		ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM");

		if (!isFipsSpecificPasswordHashingAlgorithm()) {
			String message = "Password hashing algorithm is not set to PBKDF2WithHmacSHA512, instead it is set as FIPS non-compliant algorithm : "
					+ cd.defaultValue().toString();
			logAndthrowIllegalStateException(message);
		}

	}

	/**
	 * 
	 * Function to validate the installed JRE in FIPS mode
	 * 
	 * @throws IllegalStateException
	 */
	private void validateJRE() throws IllegalStateException {

		logger.log(Level.INFO, "Validating JRE for FIPS mode");

		Provider[] providers = Security.getProviders();
		// Counts registered providers named BCFIPS or BCJSSE; both must be registered, so a count
		// below 2 means at least one is missing.
		long countProvider = Arrays.stream(providers).filter(provider -> {
			return Arrays.asList("BCFIPS", "BCJSSE").contains(provider.getName());
		}).count();
		String msg = null;

		// Each failing check overwrites msg, so when several fail only the message of the last
		// failing one is thrown.
		if (countProvider < 2) {
			msg = "Bouncy Castle FIPS provider is not installed";
		}

		// Both system properties must equal exactly "true", which is case-sensitive here, unlike
		// parseBoolean.
		if (!Boolean.TRUE.toString().equals(System.getProperty("org.bouncycastle.fips.approved_only"))) {
			msg = "Bouncy Castle FIPS provider is not in approved mode";
		}

		if (!Boolean.TRUE.toString().equals(System.getProperty("org.bouncycastle.jsse.client.assumeOriginalHostName"))) {
			msg = "Bouncy Castle FIPS provider is not in approved mode";
		}

		ClassLoader classLoader = ClassLoader.getSystemClassLoader();

		// The jar check runs only when the system class loader is a URLClassLoader; with any other
		// loader it is skipped without error.
		if (classLoader instanceof URLClassLoader) {
			ClassLoader c = ClassLoader.getSystemClassLoader();

			Set<String> jarsToCheck = new HashSet<>(Arrays.asList("bc-fips.jar", "bcpkix-fips.jar", "bctls.jar"));

			Optional<URL> bcJarUrl = Arrays.stream(((URLClassLoader) c).getURLs()).filter(url -> {
				String path = url.getPath();
				// The jar name is the URL path after its last slash, e.g. ".../lib/bc-fips.jar"
				// gives "bc-fips.jar"; findAny means one of the three listed jars is enough to
				// pass.
				String jarName = path.substring(path.lastIndexOf("/") + 1);
				return jarsToCheck.contains(jarName);
			}).findAny();
			if (!bcJarUrl.isPresent()) {
				msg = "Bouncy Castle FIPS jar is not present in classpath";
			}
		}

		if (msg != null) {
			logAndthrowIllegalStateException(msg);
		}
	}

	/**
	 * 
	 * Function to validate the connection specific configuration for FIPS mode
	 * 
	 * @throws IllegalStateException
	 */
	private void validateConnection() throws IllegalStateException {

		// Stays false when server.xml has no Connector whose scheme attribute is exactly "https",
		// which fails the check below.
		boolean isHttpsScheme = false;
		String keystoreType = null;

		try {
			File serverXmlFile = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(serverXmlFile);
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for (int i = 0; i < connectorList.getLength(); i++) {
				Element connectorElement = (Element) connectorList.item(i);
				// Only the first https connector is inspected; its keystoreType attribute is ""
				// when absent, which passes the pkcs12 test.
				if (connectorElement.getAttribute("scheme").equals("https")) {
					isHttpsScheme = true;
					keystoreType = connectorElement.getAttribute("keystoreType");
					break;
				}
			}

		} catch (Exception e) {

			// Parse or I/O errors are turned into IllegalStateException, so callers see the same
			// exception type as for a failed check.
			logAndthrowIllegalStateException("Error while reading server.xml file.\nException Message : "+e.getMessage());
		}
		if (!isHttpsScheme) {
			logAndthrowIllegalStateException("Tomcat connector is not configured with HTTPS mode.");
		}
		else if("pkcs12".equalsIgnoreCase(keystoreType)) {
			// The comparison ignores case, so "PKCS12" and "pkcs12" are both rejected.
			logAndthrowIllegalStateException("Keystore type is PFX, which is not supported in FIPS mode.");
		}
		

	}

	/**
	 * Logs the exception with the given message.
	 * 
	 * @param message The message to be logged. The log level is always SEVERE.
	 * @throws IllegalStateException The exception to be thrown after logging the
	 *                               message.
	 */
	private void logAndthrowIllegalStateException(String message) throws IllegalStateException {

		logger.log(Level.SEVERE, message);
		// Always throws, so in every caller no statement after this call runs once a check fails.
		throw new IllegalStateException(message);
	}

}
