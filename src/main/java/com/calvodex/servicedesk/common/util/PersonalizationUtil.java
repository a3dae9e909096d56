/*
 * Reads per-user personalization settings stored in UserPersonalize rows, where a row's key is the
 * setting name followed by "_" and the user ID, and its data is JSON text.
 * readAllUserPersonalization loads all of a user's rows into one JSONObject and places it in an
 * LRU cache keyed by user ID. getPersonalization serves a key from that cache when the user's
 * entry is present and otherwise queries the single row. The remaining helpers resolve the current
 * user and pull one parameter from the returned object.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizationUtil {

    private static Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());
    private static PersonalizationUtil filterUtil = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static PersonalizationUtil getInstance() {
        if (filterUtil == null) {
            filterUtil = new PersonalizationUtil();
        }
        return filterUtil;
    }

    public JSONObject readAllUserPersonalization(String userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
         Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL);
        // Unless this is an MDH setup and the current user holds SDOrgAdmin, rows are limited to
        // the current helpdesk or to rows with no helpdesk. An org admin in an MDH setup therefore
        // sees rows from every helpdesk.
        if (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            Criteria helpdeskIdCrit = new Criteria(new Column("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            helpdeskIdCrit = helpdeskIdCrit.or(new Criteria(new Column("UserPersonalize", "HELPDESKID"), null, QueryConstants.EQUAL));
            crit = crit.and(helpdeskIdCrit);
        }
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        JSONObject data = new JSONObject();
        for (Iterator itr = dob.getRows("UserPersonalize"); itr.hasNext();) {
            Row row = (Row) itr.next();
            // Every underscore-and-digits run is removed, so "requestView_42" becomes
            // "requestView". Keys that collapse to the same name overwrite one another, and the
            // last row read wins.
            String key = row.get("PERSONALIZEKEY").toString().replaceAll("_[0-9]+", "");
            // Each value is parsed as a JSON object, then as an array, and is finally stored as
            // plain text when neither parse succeeds.
            try {
                data.put(key, new JSONObject(row.get("PERSONALIZEDDATA").toString()));
            } catch (JSONException ex) {
                try {
                    data.put(key, new JSONArray(row.get("PERSONALIZEDDATA").toString()));
                } catch (JSONException ex1) {
                    data.put(key, row.get("PERSONALIZEDDATA").toString());
                }
            }
        }
        List tableNames = new ArrayList();
        tableNames.add("UserPersonalize");
        // The cache key is the user ID string, matching the userId.toString() lookup in
        // getPersonalization.
        CacheUtil.addToLRUCache("USER_PERSONALIZE", userId, data, tableNames);
        return data;

    }

    public JSONObject getPersonalization(String key, Long userId) { 
        JSONObject data = null;
        try {
            JSONObject userPersonalizations = (JSONObject) CacheUtil.getFromLRUCache("USER_PERSONALIZE", userId.toString());
            if (userPersonalizations != null) {
                // Once the user's entry is cached, a missing key, or a value stored as an array or
                // text, returns null without falling back to the database.
                return userPersonalizations.optJSONObject(key);
            }
            // The stored key carries the user suffix, so "requestView" for user 42 is queried as
            // "requestView_42". The reassignment also means a later failure logs the suffixed key.
            key = key + "_" + userId;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
            sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
            Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL);
            sql.setCriteria(crit.and(userCriteria));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (!dob.isEmpty()) {
                // Only the first matching row is used, and its data must parse as a JSON object.
                Row row = dob.getFirstRow("UserPersonalize");
                data = new JSONObject(row.getString("PERSONALIZEDDATA"));
            }
        } catch (Exception ex) {
            // Any failure, including a bad JSON parse or a null userId, is logged and leaves data
            // null.
            logger.log(Level.SEVERE,"Error in reading user personalization of {0}",key);
            ex.printStackTrace();
        }
        return data;
    }
    
    public JSONObject getPersonalization(String key) {
        JSONObject data = null;
        try {
            // The current user's ID comes from ServiceDeskUtil, and any exception here also yields
            // null.
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            data = getPersonalization(key,userId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return data;
    }

    public Object getPersonalizedValue(String key, String parameter) {
        JSONObject personlizeData = getPersonalization(key);
        if (personlizeData != null) {
            // Null is returned both when no settings exist for the key and when the parameter is
            // absent.
            return personlizeData.opt(parameter);
        } else {
            return null;
        }
    }

    public String getUserPersonalization(String key, String param) {
        JSONObject data = getPersonalization(key);
        // The has check separates an absent parameter, which gives null, from a present one, which
        // optString returns in string form.
        if(data != null && data.has(param)){
            return data.optString(param);
        }
        return null;
    }

}
