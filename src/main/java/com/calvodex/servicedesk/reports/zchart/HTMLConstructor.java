/*
 * Builds a standalone HTML page that loads a list of script files, holds one empty div with the
 * selector as its id, and then runs an inline function body. Callers store the selector and the
 * script inputs in inputParameter through addSelector and addJSExecution. They then call
 * getStringHTML once, which turns those stored inputs into head scripts, the div and a trailing
 * inline script and returns the joined text.
 */
package com.calvodex.servicedesk.reports.zchart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *HTMLConstructor
 * Builds an HTML page string from a selector and the JS files and function body to execute.
 */
public class HTMLConstructor {
	
	/**
	 * The page is kept in separate buffers for head, body and trailing scripts, so text can be
	 * added to each section in any order; build joins them in that order.
	 */
	private StringBuilder htmlContent = new StringBuilder();
	private StringBuilder bodyContent;
	private StringBuilder headContent = new StringBuilder();
	private StringBuilder scriptContent;
	
	private JSONObject inputParameter;
	
	public HTMLConstructor() {
		this.bodyContent = new StringBuilder();
		this.scriptContent = new StringBuilder();
		
		htmlContent.append("<!DOCTYPE html>\n")
				   .append("<html>\n");
		headContent.append("<head>\n");
		inputParameter = new JSONObject();
	}
	
	public static final String IDENTIFIER = "selector";
	public static final String JSEXECUTION = "jsexecution";
	public static final String FUNCTIONBODY = "functionbody";
	public static final String JSFILES = "jsfiles";
	
	public void addSelector(String selector) throws JSONException {
		this.inputParameter.put(IDENTIFIER, selector);
	}
	
	/**
	 * The jsexecution entry is stored only when at least one argument is non-null. getStringHTML
	 * later needs both the file list and the function body, because the org.json getters throw
	 * JSONException when a key is missing.
	 */
	public void addJSExecution(String[] jsFiles, String functionBody) throws JSONException {
		JSONObject jsExecution = new JSONObject();
		if(jsFiles != null) {
			JSONArray jsFilesJSONArray = new JSONArray();
			for (String jsFile : jsFiles)
				jsFilesJSONArray.put(jsFile);
			jsExecution.put(JSFILES, jsFilesJSONArray);
		}
		
		if(functionBody != null)
			jsExecution.put(FUNCTIONBODY, functionBody);
		
		if(jsFiles != null || functionBody != null)
			this.inputParameter.put(JSEXECUTION, jsExecution);
	}
	
	/**
	 * Both arrays must be non-null, because looping over a null array throws NullPointerException.
	 * An empty array adds nothing.
	 */
	public void addScript(String[] srcArray, String[] inlineScripts) {
		for (String src : srcArray) {
        	headContent.append("<script src=\"").append(src).append("\"></script>\n");
        }

        for (String script : inlineScripts) {
        	scriptContent.append("<script>").append(script).append("</script>\n");
        }
	}
	
	private void addEmptyDiv(String id) {
        this.bodyContent.append("<div id=\"").append(id).append("\">")
                .append("</div>\n");
    }

    /**
     * Each call appends to htmlContent itself, so a second call would add another head and body
     * after the closing html tag.
     */
    private String build() {
        this.htmlContent.append(headContent.append("</head>\n<body>\n"));
        this.htmlContent.append(this.bodyContent);
        // Inline scripts go after the body content, so the div already exists when they run.
        this.htmlContent.append(this.scriptContent);
        this.htmlContent.append("</body>\n</html>");

        return this.htmlContent.toString();
    }
    
    public String[] jsonArrayToStringArray(JSONArray jsonArray) {
        String[] stringArray = new String[jsonArray.length()];

        int index = 0;
        for (Object element : jsonArray)
        	stringArray[index++] = element.toString();

        return stringArray;
    }
    
    /**
     * For selector "chart1", files ["a.js"] and body "draw()", the head gets a script tag with
     * src="a.js", and the body gets the empty div with id "chart1" followed by a script element
     * running draw().
     */
    public String getStringHTML() {
    	
    	this.addScript(jsonArrayToStringArray(inputParameter.getJSONObject(JSEXECUTION).getJSONArray(JSFILES))
    				 , new String[]{inputParameter.getJSONObject(JSEXECUTION).getString(FUNCTIONBODY)});
		
		this.addEmptyDiv(this.inputParameter.getString(IDENTIFIER));
		
		return this.build();
	}

}
