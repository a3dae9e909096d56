/*
 * Loads optional rebrand settings from custom/rebrand/rebrand.properties, one directory above the
 * working directory, and serves them through a shared instance created on first use. The list
 * getters split stored strings into arrays, and updateRebrandKeys merges a locale's custom
 * resource overrides into the matching default resource file. Only the constructor sets the static
 * isRebrand flag, so it stays false until getInstance has built the instance with the file
 * present.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RebrandUtil {

    /**
     * Stays null if the constructor throws, so a later getInstance call tries again.
     */
    private static RebrandUtil rebrand = null;
    /**
     * Stays null when the rebrand file does not exist, so callers should check isRebrand before
     * reading values.
     */
    Properties rebrandProperties = null;
    private static boolean isRebrand = false;
    public static final String PRODUCT_NAME = "productName";
    public static final String DEFAULT_LOCALE = "defaultLocale";
    public static final String ALLOWED_LANGUAGES = "languagesAllowed";
    public static final String ALLOWED_DATEFORMATS = "dateFormatsAllowed";
    public static final String ALLOWED_TIMEFORMATS = "timeFormatsAllowed";
    public static final String DEFAULT_TIMEFORMAT = "defaultTimeFormat";
    public static final String DEFAULT_DATEFORMAT = "defaultDateFormat";

    public static RebrandUtil getInstance() {
        if (rebrand == null) {
            try {
                rebrand = new RebrandUtil();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rebrand;
    }

    public RebrandUtil() throws Exception {
        // Canonicalizing resolves the ".." step before the existence check below.
        String rebrandFile = (new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "rebrand" + File.separator + "rebrand.properties")).getCanonicalPath();
        File file = new File(rebrandFile);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(rebrandFile)) {
                rebrandProperties = new Properties();
                rebrandProperties.load(fis);
                if (rebrandProperties != null) {
                    isRebrand = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getValue(String key) {
        return rebrandProperties.getProperty(key);
    }

    public boolean isRebrand() {
        return isRebrand;
    }

    /**
     * All comma-separated entries are returned.
     */
    public String[] getAllowedLanguages(){
        String[] allowedLanguages = getValue(ALLOWED_LANGUAGES).split(",");
        return allowedLanguages;
    }

    public String[] getAllowedDateFormats(){
        // The pipe is escaped because split takes a regex; "dd/MM/yyyy|MM-dd-yyyy" gives two
        // entries.
        String[] allowedDateFormats = getValue(ALLOWED_DATEFORMATS).split("\\|");
        return allowedDateFormats;
    }

    public String[] getAllowedTimeFormats(){
        String[] allowedTimeFormats = getValue(ALLOWED_TIMEFORMATS).split("\\|");
        return allowedTimeFormats;
    }

    public void updateRebrandKeys(String newLocale) throws Exception {

        // en_US maps to the unsuffixed base file; any other locale such as fr_FR becomes the
        // suffix _fr_FR, naming ApplicationResources_fr_FR.properties in both directories.
        if(newLocale.equals("en_US")){
            newLocale = "";
        } else {
            newLocale= "_"+newLocale;
        }
        // The suffix goes through SecurityUtil's removeDirectoryTraversalChars before it becomes
        // part of the two file names.
        newLocale = SecurityUtil.getInstance().removeDirectoryTraversalChars(newLocale);
        String rebrandFile = (new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "rebrand" + File.separator + "ApplicationResources" + newLocale + ".properties")).getCanonicalPath();
        String defaultFile = (new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "lib" + File.separator + "resources" + File.separator + "ApplicationResources" + newLocale + ".properties")).getCanonicalPath();

        Properties rebrandProps = null;
        Properties defaultProps = null;
        // Both files are read in full here, before the output stream below is opened, because
        // opening a FileOutputStream truncates the default file.
        try (FileInputStream rebrandReader = new FileInputStream(rebrandFile); FileInputStream defaultReader = new FileInputStream(defaultFile);) {
            rebrandProps = new Properties();
            defaultProps = new Properties();
            rebrandProps.load(rebrandReader);
            defaultProps.load(defaultReader);
        } catch (Exception e) {
            e.printStackTrace();
            // Without both property sets the default file must not be rewritten
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(defaultFile);){
            // Each rebrand key overwrites the default value under the same key; keys found only in
            // the default file are kept unchanged.
            for (Object keyObj  : rebrandProps.keySet()) {
                String key = (String) keyObj;
                String value = rebrandProps.getProperty(key);
                defaultProps.setProperty(key, value);
            }
            // store rewrites the whole default file from the merged set, so its original comments
            // and key order are not preserved.
            defaultProps.store(fos, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
