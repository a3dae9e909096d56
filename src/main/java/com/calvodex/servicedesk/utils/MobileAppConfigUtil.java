/*
 * Reads the mobile app configuration, stored as category, parameter and value rows, and exposes it
 * as DataObjects, as a typed JSON object and as single security settings. The whole table is
 * loaded once into the cache, and category filtering runs on that cached copy. The JSON form
 * converts each value to the type of the matching mobile_app_config entity field, then adds OAuth
 * credential details and a redirect URI. That JSON is cached separately, registered against the
 * config, OAuth credential and global config tables. Most readers catch exceptions and fall back
 * to defaults.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MobileAppConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(MobileAppConfigUtil.class.getName());

    public static final String SECURITY_SETTINGS = "SECURITY_SETTINGS";
    public static final String ALLOW_PASTE_OPTION = "allow_paste_option";
    public static final String ALLOW_ATTACHMENT_OPERATIONS = "allow_attachment_operations";
    public static final String ALLOW_SCREEN_CAPTURES = "allow_screen_captures";
    public static final String ALLOW_SESSION_TIMEOUT = "allow_session_timeout";
    public static final String SESSION_TIMEOUT_IN_MINS = "session_timeout_in_mins";

    public static final String PRE_AUTH_ENABLED = "pre_auth_enabled";

    public static final String PRE_AUTH_CRED_ID = "pre_auth_cred_id";
    public static final String PRE_AUTH_CLIENT_ID = "pre_auth_client_id";
    public static final String PRE_AUTH_CLIENT_SECRET = "pre_auth_client_secret";
    public static final String PRE_AUTH_AUTHORIZE_URL = "pre_auth_authorize_url";
    public static final String PRE_AUTH_TOKEN_URL = "pre_auth_token_url";
    public static final String PRE_AUTH_SCOPE = "pre_auth_scope";
    public static final String PRE_AUTH_REDIRECT_URL = "pre_auth_redirect_url";

    public static final List<String> ENABLEDISABLE_PARAMS_LIST = Arrays.asList(
            ALLOW_PASTE_OPTION,
            ALLOW_ATTACHMENT_OPERATIONS,
            ALLOW_SCREEN_CAPTURES,
            ALLOW_SESSION_TIMEOUT,
            PRE_AUTH_ENABLED
    );

    /**
     * Credential-related keys in the JSON built by getMobileAppConfigurationsAsJson; filterJson
     * with this list returns a copy without them.
     */
    public static final List<String> RESPONSE_IGNORE_FIELDS = Arrays.asList(
            PRE_AUTH_CRED_ID,
            PRE_AUTH_CLIENT_SECRET,
            PRE_AUTH_SCOPE
    );


    /**
     * Filters the cached full-table DataObject in memory instead of querying. A null or empty
     * category passes null criteria, and on failure the unfiltered cached object is returned.
     */
    public static DataObject getMobileAppConfigurationsAsDO(String category) {
        DataObject mobileAppConfigDO = getMobileAppConfigurationsDOFromCache();

        try {
            Criteria categoryCriteria = null;
            if (category != null && !category.isEmpty()) {
                categoryCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), category, 0, false);
            }
            mobileAppConfigDO = mobileAppConfigDO.getDataObject("MOBILEAPPCONFIG", categoryCriteria);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return mobileAppConfigDO;
    }

    public static DataObject getMobileAppConfigurationsDOFromCache() {
        try {
            // On a cache miss every row is loaded with all four columns and cached with a
            // dependency on MOBILEAPPCONFIG, so later category lookups reuse it.
            DataObject configurationDO = (DataObject) CacheUtil.getFromCache("MOBILE_APP_SECURITY_CONFIG_DO");
            if (configurationDO == null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("MOBILEAPPCONFIG"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "ID"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMVALUE"));
                configurationDO = DataAccessUtil.getInstance().get(sq);
                CacheUtil.addToCache("MOBILE_APP_SECURITY_CONFIG_DO", configurationDO, Arrays.asList(new String[]{"MOBILEAPPCONFIG"}));
            }

            return configurationDO;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returned only when loading throws, so callers receive an empty object rather than null.
        return new WritableDataObject();
    }

    public static JSONObject getMobileAppConfigurationsAsJson(String category) {
        JSONObject configJson = new JSONObject();

        try {
            // Only SECURITY_SETTINGS has its own key; every other category reads and writes the
            // cache under the empty string, so all of them share one cached JSON.
            String cacheName = SECURITY_SETTINGS.equalsIgnoreCase(category) ? "MOBILE_APP_SECURITY_CONFIG" : "";
            configJson = (JSONObject) CacheUtil.getFromCache(cacheName);
            if (configJson == null) {
                JSONObject configurationJson = new JSONObject();

                DataObject mobileAppConfigDO = getMobileAppConfigurationsAsDO(category);
                Entity mobileAppConfigEntity = Entity.getByName("mobile_app_config"); // No I18N

                if (mobileAppConfigDO.containsTable("MOBILEAPPCONFIG")) {
                    Iterator configRows = mobileAppConfigDO.getRows("MOBILEAPPCONFIG"); // No I18N
                    while (configRows.hasNext()) {
                        Row configRow = (Row) configRows.next();
                        // PARAMETER is lower-cased to match an entity field name. Any exception in
                        // this build, such as a parameter with no field or an invalid long, is
                        // caught below: nothing is cached, and the method returns the null read
                        // from the cache.
                        String field = configRow.getString("PARAMETER").toLowerCase(); // No I18N

                        Field apiField = EntityFields.getFieldByName(mobileAppConfigEntity, field);

                        FieldType type = apiField.getFieldType();

                        String value = configRow.getString("PARAMVALUE"); // No I18N

                        // Example: BOOLEAN "TRUE" becomes true, but any value other than "true" in
                        // any case becomes false. LONG "30" becomes 30L, and other types stay
                        // strings.
                        configurationJson.put(field, type == FieldType.BOOLEAN ? Boolean.parseBoolean(value) : type == FieldType.LONG ? Long.parseLong(value) : value);
                    }
                    // optLongObject yields null when no credential id is configured.
                    Long credId = configurationJson.optLongObject(PRE_AUTH_CRED_ID, null);
                    Row row = OauthUtil.getInstance().getOauthCredentialRow(credId);
                    if (row != null) {
                        configurationJson.put(PRE_AUTH_CLIENT_ID, row.getString("CLIENTID"));
                        configurationJson.put(PRE_AUTH_CLIENT_SECRET, row.getString("CLIENTSECRET"));
                        configurationJson.put(PRE_AUTH_AUTHORIZE_URL, row.getString("AUTHURL"));
                        configurationJson.put(PRE_AUTH_TOKEN_URL, row.getString("TOKENURL"));
                        configurationJson.put(PRE_AUTH_SCOPE, row.getString("SCOPE"));
                    }
                    // The redirect URI is added whenever the table is present, with or without a
                    // credential row.
                    configurationJson.put(PRE_AUTH_REDIRECT_URL, AuthenticationUtil.getRedirectUri());
                }
                // Also caches an empty JSON when the table is absent, so that result is not
                // rebuilt on each call.
                CacheUtil.addToCache(cacheName, configurationJson, Arrays.asList(new String[]{"MOBILEAPPCONFIG", "OauthCredential", "GlobalConfig"}));
                configJson = configurationJson;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return configJson;
    }

    public static boolean isMobileAppSessionTimeoutEnabled() {
        // true survives only if reading throws; a config that lacks the key gives false from
        // optBoolean.
        boolean enabled = true;
        try {
            JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            enabled = mobileAppConfigJson.optBoolean(ALLOW_SESSION_TIMEOUT);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return enabled;
    }

    public static boolean isPreAuthEnabled() {
        JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
        // getBoolean throws JSONException when the key is missing or not a boolean, and there is
        // no catch here, so it propagates to the caller.
        return mobileAppConfigJson.getBoolean(PRE_AUTH_ENABLED);
    }

    public static long mobileAppSessionTimeoutInMins() {
        // 30 survives only if reading throws; a missing key gives 0 from optLong.
        long minutes = 30; // Default Value
        try {
            JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            minutes = mobileAppConfigJson.optLong(SESSION_TIMEOUT_IN_MINS);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return minutes;
    }

    /**
     * Copies just the paste, attachment and screen-capture flags, each false when absent; any
     * failure becomes SDPAPIException 4004.
     */
    public static JSONObject getSecurityPropsForMobileApp() throws SDPAPIException {
        JSONObject securityProps = new JSONObject();
        try {
            JSONObject mobileAppConfigurationsAsJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            securityProps.put("allow_paste_option", mobileAppConfigurationsAsJson.optBoolean(ALLOW_PASTE_OPTION));
            securityProps.put("allow_attachment_operations", mobileAppConfigurationsAsJson.optBoolean(ALLOW_ATTACHMENT_OPERATIONS));
            securityProps.put("allow_screen_captures", mobileAppConfigurationsAsJson.optBoolean(ALLOW_SCREEN_CAPTURES));
            return securityProps;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    public static JSONObject filterJson(JSONObject data, List<String> ignoreList) {
        // The string round trip makes a deep copy, so removing keys leaves the input, which may be
        // the cached JSON, unchanged.
        JSONObject outputJson = new JSONObject(data.toString());
        ignoreList.forEach(outputJson::remove);
        return outputJson;
    }
}
