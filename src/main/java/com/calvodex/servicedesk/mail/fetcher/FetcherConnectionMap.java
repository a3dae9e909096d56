/*
 * Mutable holder for the state of one mail-fetch connection, shared between the code that opens it
 * and the code that reads mail. It holds whichever client handles are in use: a JavaMail session
 * and store, an Exchange Web Services service or a Microsoft Graph client. It also keeps folder
 * objects, result codes, mail counts, Graph error details and the auth type. Every field starts
 * null, except the IMAP flag, which starts false. Setters store values with no checks between
 * fields, so readers must handle anything their protocol left unset.
 */
package com.calvodex.servicedesk.mail.fetcher;

import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

public class FetcherConnectionMap
{
    private Long connectionResult=null;
    private Long errorConnectionResult=null;
    private Session javaMailSession=null;
    private Store javaMailStore=null;
    private String defaultFolderName=null;
    /**
     * The folders are typed as Object, so any client's folder type can be stored here, and callers
     * must cast it back to that type.
     */
    private Object defaultFolderObject = null;
    private Object errorFolderObject=null;
    private Long pendingMailsCount=null;
    private Long errorMailsCount=null;
    private String mailServerType=null;
    /**
     * Starts as FALSE, and its setter takes a primitive, so unboxing in isImapConnection never
     * meets null.
     */
    private Boolean isIMAPConnection=Boolean.FALSE;
    private String protocol=null;
    private ExchangeService exchangeServiceObject = null;
    private GraphServiceClient<Request> graphServiceClient = null;
    /**
     * The Graph exception and its string detail map are only stored and returned here; nothing in
     * this class reads them.
     */
    private ClientException graphError = null;
    private HashMap<String, String> graphErrorDetails = null;
    private HashMap<String, Object> commonMailProperties = null;
    private MailAuthType authType = null;

    /**
     * The server type is kept in lower case, so "IMAP" is stored as "imap". String.valueOf turns a
     * null argument into the string "null" instead of failing.
     */
    public FetcherConnectionMap(String mailserver)
    {
        mailServerType=String.valueOf(mailserver).toLowerCase();
    }
    public void setConnectionResult(Long result)
    {
        this.connectionResult=result;
    }
    public Long getConnectionResult()
    {
        return this.connectionResult;
    }
    public void setErrorConnectionResult(Long result)
    {
        this.errorConnectionResult=result;
    }
    public Long getErrorConnectionResult()
    {
        return this.errorConnectionResult;
    }

    public void setDefaultFolder(Object folderObject)
    {
        this.defaultFolderObject=folderObject;
    }
    public Object getDefaultFolder()
    {
        return this.defaultFolderObject;
    }
    public void setErrorFolder(Object errorFolder)
    {
        this.errorFolderObject=errorFolder;
    }
    public Object getErrorFolder()
    {
        return this.errorFolderObject;
    }
    public void setPendingCount(Long pendingCount)
    {
        this.pendingMailsCount=pendingCount;
    }
    public Long getPendingCount()
    {
        return this.pendingMailsCount;
    }
    
    public void setErrorMailsCount(Long errorMailsCount){
        this.errorMailsCount = errorMailsCount;
    }
    public Long getErrorMailsCount(){
        return this.errorMailsCount;
    }

    public void setIsImapConnection(boolean isImap)
    {
        this.isIMAPConnection=isImap;
    }
    public boolean isImapConnection()
    {
        return isIMAPConnection;
    }
    
    public void setProtocol(String protocol)
    {
        this.protocol=protocol;
    }
    public String getProtocol()
    {
        return this.protocol;
    }
    
    public String getMailServer()
    {
        return this.mailServerType;
    }

    public void setStoreObject(Store store)
    {
        this.javaMailStore=store;
    }

    public Store getStoreObject()
    {
        return javaMailStore;
    }

    public void setSessionObject(Session session)
    {
        this.javaMailSession=session;
    }

    public Session getSessionObject()
    {
        return javaMailSession;
    }

    public void setDefaultFolderName(String folderName)
    {
        this.defaultFolderName=folderName;
    }

    public String getDefaultFolderName()
    {
        return defaultFolderName;
    }

    public void setExchangeServiceObject(ExchangeService service){
        this.exchangeServiceObject = service;
    }

    public ExchangeService getExchangeServiceObject() {
        return this.exchangeServiceObject;
    }

    public void setGraphClientObject(GraphServiceClient<Request> graphServiceClient)
    {
        this.graphServiceClient = graphServiceClient;
    }

    public GraphServiceClient<Request> getGraphClientObject()
    {
        return this.graphServiceClient;
    }

    public void setGraphError(ClientException ce) {
        this.graphError = ce;
    }

    public ClientException getGraphError() {
        return this.graphError;
    }

    /**
     * The caller's map is stored by reference, so later changes to it show through the getter; the
     * same holds for setCommonMailProperties.
     */
    public void setGraphErrorDetails(HashMap<String, String> errorDetails) {
        this.graphErrorDetails  = errorDetails;
    }

    public HashMap<String, String> getGraphErrorDetails() {
        return this.graphErrorDetails;
    }

    public void setCommonMailProperties(HashMap<String,Object> commonMailProperties){
        this.commonMailProperties = commonMailProperties;
    }

    public HashMap<String, Object> getCommonMailProperties(){
        return this.commonMailProperties;
    }

    /**
     * Stays null until setAuthType is called.
     */
    public MailAuthType getAuthType() {
        return this.authType;
    }

    public void setAuthType(MailAuthType authType) {
        this.authType = authType;
    }
}
