/*
 * Carries the inputs of an action execution: a map of extra properties, plus JSON for the entity
 * data, its diff, its previous state and its HTML data. Values are stored and returned by
 * reference, so a change made through a getter's result is seen by everything holding that same
 * object.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

public class ExecutorData {
    private HashMap additionalProps;
    private JSONObject dataJSON;
    private JSONObject diffJSON;
    private JSONObject oldJSON;
    private JSONObject htmlDataJson;

    /**
     * This constructor leaves oldJSON null; setOldJSON can fill it in afterwards.
     */
    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, JSONObject htmlDataJson) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.oldJSON = oldJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public JSONObject getDataJSON() {
        return dataJSON;
    }

    public JSONObject getDiffJSON() {
        return diffJSON;
    }

    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    public JSONObject getHtmlDataJson() {
        return htmlDataJson;
    }

    public JSONObject getOldJSON() {
        return oldJSON;
    }

    public void setOldJSON(JSONObject oldJSON) {
        this.oldJSON = oldJSON;
    }
}
