/*
 * Locates, generates and removes translation files for two targets: Java properties files under
 * the server's lib/resources directory and JavaScript files under webapps/ROOT/scripts/i18n.
 * createI18NJsFiles reads each ApplicationResources*.properties file, keeps only the keys named in
 * a cached jslist.properties, and writes them as a JavaScript object literal whose prefix and
 * suffix depend on the source file name. Custom per-locale, per-portal overrides go through
 * writeCustomPropsToFile. The custom JS suffix merges the custom object into whichever base
 * object, i18n_prop or base_prop, is already defined, so it relies on a base file having been
 * loaded before it.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum I18NResource {
    APP_RES,
    PLAIN_JS;

    /**
     * Every constant other than APP_RES counts as a JavaScript target, so PLAIN_JS returns true
     * here.
     */
    public boolean isJs() {
        return this != APP_RES;
    }

    private static Logger logger = Logger.getLogger(I18NResource.class.getName());

    public static final String ESM_MOD = "common";
    /**
     * Captures the locale variant after the base name: ApplicationResources_fr_FR.properties gives
     * _fr_FR, and ApplicationResources.properties gives an empty group.
     */
    private static final Pattern APP_RES_PATTERN = Pattern.compile("^ApplicationResources(.*)\\.properties$");
    /**
     * Matches custom override files of either target: one of three base names, then word
     * characters ending in _common with an optional underscore and digits, then .properties or
     * .js. For example, i18n_fr_FR_common_5.js matches with group 2 equal to _fr_FR_common_5.
     */
    public static final Pattern CUSTOM_RES_PATTERN = Pattern.compile("^(ApplicationResources|messages|i18n)(\\w+_" + ESM_MOD + "_?\\d*)\\.(properties|js)$");
    /**
     * Narrower form of CUSTOM_RES_PATTERN limited to ApplicationResources properties files; it
     * decides whether a source file gets the custom JS prefix and suffix.
     */
    public static final Pattern CUSTOM_APP_RES_PATTERN = Pattern.compile("^ApplicationResources(\\w+_" + ESM_MOD + "_?\\d*)\\.properties$");

    private static class UnexpectedEnumConstantException extends Exception {
        UnexpectedEnumConstantException(I18NResource type) {
            super(type.name() + " is unexpected");
        }
    }

    /**
     * Guard for the JS-only methods, so calling them on APP_RES fails with a checked exception
     * instead of producing a JS file.
     */
    public void ensureJs() throws UnexpectedEnumConstantException {
        if (!isJs()) {
            throw new UnexpectedEnumConstantException(this);
        }
    }

    /**
     * Concatenates directly onto the root directory with no separator between them, so the path is
     * correct only if getRootDir ends with one. The result ends with File.separator, so file names
     * can be appended directly.
     */
    public String getPropsDir() throws EnumConstantNotPresentException {
        String serverHome = SDDataManager.getInstance().getRootDir();
        switch (this) {
            case PLAIN_JS:
                return serverHome + "webapps" + File.separator + "ROOT" + File.separator + "scripts" + File.separator + "i18n" + File.separator;
            case APP_RES:
                return serverHome + "lib" + File.separator + "resources" + File.separator;
            default:
                throw new EnumConstantNotPresentException(this.getClass(), this.toString());
        }
    }

    /**
     * PLAIN_JS output keeps only the keys listed in jslist.properties and wraps them in the custom
     * prefix and suffix, while APP_RES stores the properties as they are. In both cases an empty
     * Properties deletes the existing file.
     */
    public void writeCustomPropsToFile(Properties properties, Locale locale, Long portalId) throws Exception {
        switch (this) {
            case PLAIN_JS:
                writePropsToJsFile(properties, getKeysFromCache(), getPropsDir() + getCustomPropsFileName(locale, portalId), getCustomJsFilePrefix(), getCustomJsFileSuffix());
                break;
            case APP_RES:
                writePropsToFile(properties, getPropsDir() + getCustomPropsFileName(locale, portalId));
                break;
            default:
                throw new EnumConstantNotPresentException(this.getClass(), this.toString());
        }
    }

    private Set<String> getKeysFromCache() throws Exception {
        switch (this) {
            case PLAIN_JS:
                return addOrGetKeysFromCache("KEYS_JSLIST", "jslist.properties");
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    /**
     * Loads the key names of a properties file from the APP_RES directory on the first call and
     * caches them. Callers get a new HashSet copy, so writePropsToJsFile can trim it with
     * retainAll without touching the cached set.
     */
    protected Set<String> addOrGetKeysFromCache(String cacheKey, String filename) throws Exception {
        Set<String> keys = (Set<String>) CacheUtil.getFromCache(cacheKey);
        if (keys == null) {
            String filepath = APP_RES.getPropsDir() + filename;
            // A missing list file throws here before anything is cached, so a later call tries the
            // load again.
            final FileInputStream listStream = new FileInputStream(filepath);
            Properties props = new Properties();
            try {
                props.load(listStream);
            } finally {
                listStream.close();
            }
            keys = props.stringPropertyNames();
            CacheUtil.addToCache(cacheKey, keys, Collections.emptyList());
        }
        return new HashSet<>(keys);
    }

    // input: filename of props file to find its equivalent JS file name
    // ex) ApplicationResources.properties -> i18n.js
    public String getEquivalentFilename(final String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        final Matcher matcher = APP_RES_PATTERN.matcher(appResFilename);
        if (matcher.find(0)) {
            // For example, ApplicationResources_de_DE.properties yields _de_DE and so
            // i18n_de_DE.js; the base file yields i18n.js.
            final String variant = matcher.group(1);
            switch (this) {
                case PLAIN_JS:
                    return "i18n" + variant + ".js";
                default:
                    throw new UnexpectedEnumConstantException(this);
            }
        } else {
            throw new IllegalArgumentException("Improper Filename" + appResFilename);
        }
    }

    /**
     * Both targets take the locale part from I18NUtil.getCustomLocale, so one locale and portal
     * map to matching names that differ only in base name and extension.
     */
    public String getCustomPropsFileName(Locale locale, Long portalId) {
        switch (this) {
            case PLAIN_JS:
                return "i18n_" + I18NUtil.getInstance().getCustomLocale(locale, portalId) + ".js";
            case APP_RES:
                return "ApplicationResources_" + I18NUtil.getInstance().getCustomLocale(locale, portalId) + ".properties";
            default:
                throw new EnumConstantNotPresentException(this.getClass(), this.toString());
        }
    }

    public String getCustomPropsFilePath(Locale locale, Long portalId) {
        return getPropsDir() + getCustomPropsFileName(locale, portalId);
    }

    private String getJsFilePrefix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        // Custom ApplicationResources overrides get the merging custom prefix. Otherwise the base
        // file becomes base_prop and every locale file becomes i18n_prop, which the custom suffix
        // later prefers over base_prop.
        if (CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches()) {
            return getCustomJsFilePrefix();
        }

        switch (this) {
            case PLAIN_JS:
                return "ApplicationResources.properties".equals(appResFilename) ? "var base_prop = {" : "var i18n_prop = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private String getJsFileSuffix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        // Non-custom files only close the object literal.
        return CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches() ? getCustomJsFileSuffix() : "}";
    }

    private String getCustomJsFilePrefix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                return "var custom_i18n_prop = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private String getCustomJsFileSuffix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                // Closes the custom object, then copies each custom key onto i18n_prop if it is
                // defined, else onto base_prop, so overrides replace loaded translations in place.
                return "}\nvar res = (typeof i18n_prop !== 'undefined') ? i18n_prop : base_prop; \nfor(var key in custom_i18n_prop)\n    res[key] = custom_i18n_prop[key];";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private void writePropsToFile(Properties props, String filePath) throws IOException {
        final File file = new File(filePath);
        // Empty overrides remove the file instead of writing an empty one, as after every key of a
        // locale has been reset.
        if (props.size() == 0) {
            file.delete();
            return;
        }
        try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            props.store(fileOutputStream, "Custom Props");
        }
    }

    public void writePropsToJsFile(Properties props, Set<String> neededKeys, String filePath, String prefix, String suffix) throws Exception {
        this.ensureJs();
        // Trims needed keys to those present in props only when props has fewer entries. Otherwise
        // keys absent from props stay in the set and reach the loop with a null raw value.
        if (props.size() < neededKeys.size()) {
            neededKeys.retainAll(props.stringPropertyNames());
        }
        File file = new File(filePath);
        // When nothing would be written, any earlier file is removed instead of leaving an empty
        // object.
        if (props.size() == 0 || neededKeys.size() == 0) {
            file.delete();
            return;
        }
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new Exception("cannot create file: " + file);
            }
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(prefix);
            boolean delimit = false;
            for (String key : neededKeys) {
                final String rawValue = props.getProperty(key);
                // Backslashes are doubled before conversion so they stay literal backslashes
                // inside the JS string.
                String value = StringUtil.getUtf16(rawValue == null ? null : rawValue.replace("\\", "\\\\"));
                if (value == null) {
                    continue;
                }
                // Writes a comma before every entry but the first, so a skipped value leaves no
                // stray comma.
                if (delimit) {
                    writer.write(",\n");
                } else {
                    delimit = true;
                }
                // Escaping carriage returns, newlines and double quotes keeps each value a
                // single-line JS string; He said "hi" becomes He said \"hi\".
                value = value.replace("\r", "\\r");
                value = value.replace("\n", "\\n");
                value = value.replace("\"", "\\\"");
                writer.write(String.format("\"%s\" : \"%s\"", key, value));
            }
            writer.write(suffix);
            writer.flush();
        }
        // After a completed write, stores the current time in milliseconds as global config
        // i18NKeyUpdate under Translation.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("i18NKeyUpdate", "Translation", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Generates JS files only when the JS directory is missing or empty; a single existing file
     * makes the whole call return early. Errors are logged, not thrown.
     */
    public void createI18NJsFiles() {
        if (!isJs()) return;
        try {
            final String resourcePath = APP_RES.getPropsDir();
            final File jsPropsDir = new File(this.getPropsDir());
            if (jsPropsDir.exists()) {
                if (jsPropsDir.listFiles().length > 0) {
                    return; // JS files are already present
                }
            } else if (!jsPropsDir.mkdir()) {
                throw new Exception("Unable to create dir: " + jsPropsDir);
            }

            String[] filesList = (new File(resourcePath)).list((final File dir, final String name) ->
                    APP_RES_PATTERN.matcher(name).matches()
            );

            for (final String appResFilename : filesList) {
                logger.log(Level.INFO, "File Name :  {0}", appResFilename);
                try (final FileInputStream languageStream = new FileInputStream(resourcePath + appResFilename);
                     final FileInputStream localStream = new FileInputStream(resourcePath + "ApplicationResources.properties")) {
                    String jsFileName = this.getEquivalentFilename(appResFilename);
                    Properties props = new Properties();
                    props.load(languageStream);
                    // Each source file asks the cache for a new copy of the key set, because
                    // writePropsToJsFile may trim the set it is given.
                    writePropsToJsFile(props, getKeysFromCache(), jsPropsDir + File.separator + jsFileName, getJsFilePrefix(appResFilename), getJsFileSuffix(appResFilename));
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while creating an I18n js files", exp);
        }
    }

    /**
     * Deletes only files matching CUSTOM_RES_PATTERN in this constant's directory, leaving base
     * translations in place; a failed delete is not reported.
     */
    public void deleteCustomI18nFiles() {
        final File resDir = new File(getPropsDir());
        if (resDir.exists()) {
            final File[] files = resDir.listFiles((final File dir, final String name) -> CUSTOM_RES_PATTERN.matcher(name).matches());
            if (files != null && files.length > 0) {
                for (final File file : files) {
                    file.delete();
                }
            } else {
                logger.log(Level.INFO, "no matching files found under: {0}", resDir);
            }
        } else {
            logger.log(Level.INFO, resDir + " does not exist!");
        }
    }
}
