/*
 * Lazily created holder of real-time notification settings, filled once when the singleton is
 * built. configure decides whether websockets are needed; only then does it read
 * CommunicationLayerConfig.xml for a column-to-type map and module subscriptions, and web.xml for
 * the session timeout and development flags. If websockets are off, or parsing fails partway, the
 * defaults stay, along with any values set before the failure.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationConfig{
	private static Logger logger = Logger.getLogger(NotificationConfig.class.getName());
	
	/**
	 * Always 30: the constructor sets the same value and nothing else writes it.
	 */
	private int expiry_del_mesg_thread = 30;
	/**
	 * Null until configure parses the operation elements, and stays null when websockets are off.
	 */
	private JSONObject columnObject = null;
	/**
	 * Defaults to true; overwritten from GlobalConfig only on the path that does not stop at an
	 * asset build with the technician space enabled.
	 */
	private boolean is_pagenotif_enabled = true;
	/**
	 * Default of 300; replaced by the web.xml session-timeout value when one is found.
	 */
	private int websocket_idle_timeout=5*60;  //5mts in sec
	/**
	 * Set true only when web.xml has both the development and reloading init-params true.
	 */
	private boolean is_developmet_mode = false;
	
	private static NotificationConfig instance = null;
	
	private NotificationConfig(){
		expiry_del_mesg_thread = 30;
		configure();
	}
	
	/**
	 * The first call constructs and configures the object, so that caller pays for the XML
	 * parsing; later calls return the same object.
	 */
	public static NotificationConfig getInstance(){
		if(instance == null){
			instance = new NotificationConfig();
		}
		return instance;
	}
	
	public int getExpiryDelMesgThread(){
		return this.expiry_del_mesg_thread;
	}
	public JSONObject getColumnObject(){
		return this.columnObject;
	}	
	public void setColumnObject(JSONObject obj){
		this.columnObject = obj;
	}
	public boolean isPageNotificationsEnabled(){
		return this.is_pagenotif_enabled;
	}
	public void setPageNotificationVal(boolean value){
		this.is_pagenotif_enabled = value;
	}
	public void setWebsocketIdleTimeOut(int t){
		this.websocket_idle_timeout = t;
	}
	public int getWebsocketIdleTimeout(){
		return this.websocket_idle_timeout;
	}
	public void setDevelopmentMode(boolean isDevelopmentMode){
		this.is_developmet_mode = isDevelopmentMode;
	}
	public boolean isDevelepmentModeEnabled(){
		return this.is_developmet_mode;
	}
	private void configure(){
		try{
			boolean is_websocket_enabled = false;
			// An asset build with the technician space enabled turns websockets on without reading
			// GlobalConfig, so page notifications keep their default of true.
			if(ServiceDeskUtil.getInstance().isAssetBuild() && TechnicianSpaceUtil.getInstance().isTSEnabled()){
				is_websocket_enabled = true;
			}else{
				this.setPageNotificationVal(isPageNotifEnabled());
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				// Otherwise any one of the technician space, page notifications or SDP chat is
				// enough to enable websockets.
				if(TechnicianSpaceUtil.getInstance().isTSEnabled() || this.is_pagenotif_enabled || sdpBridge.isSDPChatEnabled()){
					is_websocket_enabled = true;
				}
			}
			if(is_websocket_enabled){
				String rootDir = SDDataManager.getInstance().getRootDir();
				String sep = File.separator;
				String filename = rootDir+sep+"conf"+sep+"CommunicationLayerConfig.xml";
				DocumentBuilderFactory docBldFac = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities while parsing the config file
				docBldFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBldFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBldFac.setExpandEntityReferences(false);
				DocumentBuilder builder = docBldFac.newDocumentBuilder();
				File file = new File(filename);
				Document doc = builder.parse(file);
				JSONObject obj = new JSONObject();
				NodeList operations = doc.getElementsByTagName("operation");
				// Each operation needs a column and a type element with a text child; if one is
				// missing, the resulting NullPointerException skips everything after it, including
				// the module subscriptions and the web.xml settings.
				for (int i = 0; i < operations.getLength(); i++) {
					Element node = (Element)operations.item(i);
					NodeList columnList = node.getElementsByTagName("column");
					Element columnElement = (Element)columnList.item(0);
					String column = columnElement.getChildNodes().item(0).getNodeValue();

					NodeList typeList = node.getElementsByTagName("type");
					Element typeElement = (Element)typeList.item(0);
					String type =  typeElement.getChildNodes().item(0).getNodeValue();
					// A repeated column name overwrites the earlier type.
					if(column!=null && type!=null){
						obj.put(column, type);
					}
				}
				this.setColumnObject(obj);
				NodeList modules = doc.getElementsByTagName("module");
				for(int i=0;i<modules.getLength();i++){
					Element node = (Element)modules.item(i);
					NodeList nameList = node.getElementsByTagName("name");
					Element nameElement = (Element)nameList.item(0);
					String name = nameElement.getChildNodes().item(0).getNodeValue();

					NodeList typeList = node.getElementsByTagName("type");
					Element typeElement = (Element)typeList.item(0);
					String typeName = typeElement.getChildNodes().item(0).getNodeValue();
					// Module types other than "user" and "page" are ignored.
					if(typeName.equals("user")){ //Get only user modules.
						NotificationUtil.getInstance().subscribeModule(name);
					}else if(typeName.equals("page")){ //Get only page modules.
						NotificationUtil.getInstance().subscribePageModule(name);
					}
				}

				String webFile = rootDir +sep+"conf" +sep+"web.xml";
				Document webDoc = CommonUtil.getInstance().getXmlDocument(webFile);
				String query = "web-app>session-config>session-timeout";
				Node node = CommonUtil.getInstance().findElement(webDoc, query);
				JSONObject sessionObj = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
				int timeOut = 5*60;
				// Without a session-timeout entry the websocket idle timeout stays at 300.
				if(sessionObj.has("session-timeout")){
					timeOut = sessionObj.getInt("session-timeout");
				}
				this.setWebsocketIdleTimeOut(timeOut);
				
				NodeList initParams = webDoc.getElementsByTagName("init-param");
				int initParamsLength = initParams.getLength();
				boolean developmentParam = false, reloadingParam = false;
				// getElementsByTagName searches the whole document, so init-params of every
				// servlet count, and a later one with the same name overrides an earlier one.
				for(int i = 0; i < initParamsLength; i++) {
					Element initParam = (Element)  initParams.item(i);
					String paramName =  initParam.getElementsByTagName("param-name").item(0).getTextContent();
					if("development".equals(paramName)) {
						developmentParam =  Boolean.parseBoolean(initParam.getElementsByTagName("param-value").item(0).getTextContent());
					}else if("reloading".equals(paramName)) {
						reloadingParam =  Boolean.parseBoolean(initParam.getElementsByTagName("param-value").item(0).getTextContent());
					}
				}
				// For example, development true with reloading false leaves development mode off.
				this.setDevelopmentMode(developmentParam && reloadingParam);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in real time notification config : ",e);
			e.printStackTrace();
		}
		// Logged even when configuration failed.
		logger.log(Level.INFO, "Real Time Notification configuration : Completed");
	}
	
	/**
	 * Page notifications stay enabled unless the GlobalConfig cache has a COMMUNICATION_FRAMEWORK
	 * / PAGE_NOTIFICATIONS row whose value equals "false" ignoring case; for example "FALSE"
	 * disables them and "no" does not. A null PARAMVALUE throws, which ends configure.
	 */
	private boolean isPageNotifEnabled() throws Exception {
		boolean isEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO != null){
			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "COMMUNICATION_FRAMEWORK", 0);
			Criteria globalConfigCriteria =  globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PAGE_NOTIFICATIONS", 0));
			Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
			if (row != null) {
				String value = (String) row.get("PARAMVALUE");
				if(value.equalsIgnoreCase("false")){
					isEnabled =  false;
				}
			}
		}
		return isEnabled;
	}
}
