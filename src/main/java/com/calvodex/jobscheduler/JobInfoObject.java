/*
 * Holds one job's mutable state passed between the scheduler classes: its id, module, executor
 * class name, inputs, error text and skip flag. toString renders it through toJSONObject, so any
 * log line that prints a JobInfoObject builds that JSON.
 */
package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JobInfoObject
{

    private static Logger logger = Logger.getLogger(JobInfoObject.class.getName());
    private Long jobId;
    private String moduleName;
    private String jobExecutorClass;
    private JobInput jobInput;
    private JobInputObjectStore jobInputObjectStore;
    private String errorInfo;
    /**
     * Read through canSkipThisJob rather than a get method, and left out of the JSON output.
     */
    private boolean skipThisJob;

    public void setJobId(Long jobId)
    {
        this.jobId = jobId;
    }

    public Long getJobId()
    {
        return jobId;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setJobExecutorClass(String jobExecutorClass)
    {
        this.jobExecutorClass = jobExecutorClass;
    }

    public String getJobExecutorClass()
    {
        return jobExecutorClass;
    }

    public void setJobInput(JobInput jobInput)
    {
        this.jobInput = jobInput;
    }

    public JobInput getJobInput()
    {
        return jobInput;
    }

    public void setJobInputObjectStore(JobInputObjectStore jobInputObjectStore)
    {
        this.jobInputObjectStore = jobInputObjectStore;
    }

    public JobInputObjectStore getJobInputObjectStore()
    {
        return jobInputObjectStore;
    }

    public void setErrorInfo(String errorInfo)
    {
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo()
    {
        return errorInfo;
    }

    public void setSkipThisJob(boolean skipThisJob)
    {
        this.skipThisJob = skipThisJob;
    }

    public boolean canSkipThisJob()
    {
        return this.skipThisJob;
    }

    /**
     * JSONObject.append stores each value inside a JSONArray, so a job id of 42 comes out as
     * "jobId":[42] rather than "jobId":42. The executor class is written under the key
     * executorClass.
     */
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject jObj = new JSONObject();
        try
        {
            jObj.append("jobId", this.getJobId());
            jObj.append("moduleName", this.getModuleName());
            jObj.append("executorClass", this.getJobExecutorClass());
            jObj.append("jobInput", this.getJobInput());
            jObj.append("jobInputObjectStore", this.getJobInputObjectStore());
            jObj.append("errorInfo", this.getErrorInfo());
            return jObj;
        }
        catch(JSONException e)
        {
            logger.log(Level.SEVERE,
                    "JSONException occurred in toJSONObject(). "
                    + "The partially constructed JSONObject is {0}", jObj);
            throw e;
        }
    }

    @Override
    public String toString()
    {
        try
        {
            return this.toJSONObject().toString();
        }
        catch(JSONException e)
        {
            logger.log(Level.SEVERE, "Exception occurred while converting the jsonobject to string", e);
        }
        // Reached only when toJSONObject threw; the caller then gets null instead of a string.
        return null;
    }

}
