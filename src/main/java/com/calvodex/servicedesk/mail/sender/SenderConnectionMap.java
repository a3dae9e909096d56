/*
 * Holds the settings and live client objects for one outgoing mail connection: server host and
 * fallback host, protocol, port, sender identity, authentication type and credentials, proxy and
 * OAuth credential ids, and slots for an HTTP client, a Graph client, an Exchange Web Services
 * client and a JavaMail session. The constructor is the only logic. Every other member reads or
 * replaces one field with no checks, so callers decide which client slots get filled and in what
 * order. The fields are package-private, so code in the same package can also bypass the setters.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SenderConnectionMap {
    String host;
    String alternateHost;
    String protocol;
    String fromAddress;
    String fromName;
    String senderAddress;
    
    Long portId;
    /**
     * Defaults to 443 until setPortNumber replaces it, and as a primitive it can never be null,
     * unlike portId.
     */
    long portNumber = 443L;
    Long oauthCredId;
    Long proxyId;
    
    MailAuthType authType;
    
    String username;
    String password;
    String mailServer;
    
    boolean debugEnabled;
    
    OkHttpClient outgoingHttpClient;
    
    GraphServiceClient<Request> outgoingGraphServiceClient;
    
    ExchangeService outgoingExchangeService;
    
    Session session;

    DataObject outgoingDO;

    /**
     * Starts false, so SMTP authentication is treated as off until a caller sets it.
     */
    boolean isSMTPAuthRequired = false;
    
    /**
     * Takes one value that seeds both mailServer and protocol, and the two stay equal until either
     * setter changes one of them.
     */
    public SenderConnectionMap(String mailServer){
        this.mailServer = mailServer;
        // Reads the shared maildebug property once per instance. The cast unboxes the returned
        // object, so it must hold a Boolean, and later changes to the property do not reach
        // existing instances.
        this.debugEnabled = (boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");
        this.protocol = mailServer;
    }

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAlternateHost() {
		return alternateHost;
	}

	public void setAlternateHost(String alternateHost) {
		this.alternateHost = alternateHost;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public Long getPortId() {
		return portId;
	}

	public void setPortId(Long portId) {
		this.portId = portId;
	}

	public Long getOauthCredId() {
		return oauthCredId;
	}

	public void setOauthCredId(Long oauthCredId) {
		this.oauthCredId = oauthCredId;
	}

	public Long getProxyId() {
		return proxyId;
	}

	public void setProxyId(Long proxyId) {
		this.proxyId = proxyId;
	}

	public MailAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(MailAuthType authType) {
		this.authType = authType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public DataObject getOutgoingDO() {
		return outgoingDO;
	}

	public void setOutgoingDO(DataObject outgoingDO) {
		this.outgoingDO = outgoingDO;
	}

	/**
	 * Returns the primitive field boxed as a Long, so the result is never null even though the
	 * setter takes a plain long.
	 */
	public Long getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(long portNumber) {
		this.portNumber = portNumber;
	}

    /**
     * The accessor names drop the outgoing prefix used by the field, so getHttpClient and
     * setHttpClient work on outgoingHttpClient; the Graph and Exchange accessors below follow the
     * same pattern.
     */
    public OkHttpClient getHttpClient () {
        return this.outgoingHttpClient;
    }

    public void setHttpClient (OkHttpClient outgoingHttpClient) {
        this.outgoingHttpClient = outgoingHttpClient;
    }

    public GraphServiceClient<Request> getGraphServiceClient () {
        return this.outgoingGraphServiceClient;
    }

    public void setGraphServiceClient (GraphServiceClient<Request> outgoingGraphServiceClient) {
        this.outgoingGraphServiceClient = outgoingGraphServiceClient;
    }

    public ExchangeService getExchangeService () {
        return this.outgoingExchangeService;
    }

    public void setExchangeService (ExchangeService outgoingExchangeService) {
        this.outgoingExchangeService = outgoingExchangeService;
    }

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public boolean isSMTPAuthRequired() {
        return this.isSMTPAuthRequired;
    }

    public void setSMTPAuthRequired(boolean isSmtpAuthRequired) {
        this.isSMTPAuthRequired = isSmtpAuthRequired;
    }
}
