/*
 * Keeps an in-memory registry of open WebSocket connections, keyed by user id and then by a
 * per-user session id, each key holding a list of endpoint instances, and pushes text messages to
 * them. onOpen registers a connection and announces a login only for the user's first entry.
 * onClose and removeUserInfo unregister entries and announce a logout when the user's last session
 * entry goes. The sendUserMessage and sendUserPageMessage overloads check the module, resolve
 * recipients through NotificationUtil, then call static sendMessage, which writes to each open
 * endpoint of that user. All endpoint instances share the static registry.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

/**
 * Each instance serves one WebSocket connection; onOpen expects the endpoint config's user
 * properties to hold a User under the User class name, and getId on a missing User throws, failing
 * the open.
 */
@ServerEndpoint(value = "/getNotifications", configurator = WebSocketConfigurator.class)
public class NotificationServlet {
	/**
	 * User id to session id to endpoints; Hashtable and Vector lock single calls only, so
	 * multi-step sequences here are not atomic as a whole.
	 */
	private static Hashtable<String,Hashtable<String,Vector<NotificationServlet>>> user_websockets = new Hashtable<String,Hashtable<String,Vector<NotificationServlet>>>();
	private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
	private String userId = null;
	private Session session=null;
	private String sessionId = null;
	private User user = null;

	@OnOpen
	public void onOpen(final Session session, final EndpointConfig config) throws Exception {
		user = (User)config.getUserProperties().get(User.class.getName());
    	userId = user.getId();
    	sessionId = user.getSessionId();
    	this.session=session;
    	// The setting is read as minutes and converted to milliseconds, e.g. 30 gives 30 * 60 *
    	// 1000 = 1,800,000 ms of allowed idle time.
    	int websocket_timeOut = NotificationConfig.getInstance().getWebsocketIdleTimeout();
        Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(userId);
        // First registration for this user id: only this branch sends the login announcement, so
        // later sessions of the same user stay silent.
        if(userHash==null) {
        	userHash = new Hashtable<String,Vector<NotificationServlet>>();
        	Vector user_session_vector = new Vector();
        	user_session_vector.add(this);
        	userHash.put(sessionId,user_session_vector);
            user_websockets.put(userId,userHash);
            session.setMaxIdleTimeout(websocket_timeOut * 60 * 1000);
            //For send message about user login
            sendUserLogINMessage(userId);
        }
        else {
        	// Known user with a new session id gets its own list and timeout but no login
        	// announcement.
        	Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);
        	if(user_session_vector==null) {
    			user_session_vector = new Vector();
        		user_session_vector.add(this);
        		session.setMaxIdleTimeout(websocket_timeOut * 60 * 1000);
            	userHash.put(sessionId,user_session_vector);
    		}
        	else {
        		// A socket for this session is already registered; ask the client to close this one
        		Message messageObj = new Message(userId, 5000L, userId, "GeneralNotifications", "close_websocket", userId);
    			// This instance is never added to the list, so its own onClose later removes
    			// nothing and the already registered socket keeps its entries.
    			session.getBasicRemote().sendText(messageObj.getMessageJSON(userId).toString());
        	}
        }
    }
	
	@OnClose
    public void onClose(final Session session, final CloseReason reason) throws Exception {
		// Unregisters in order: remove this instance, drop the session entry once its list is
		// empty, then drop the user and announce logout once no session entries remain.
		try {
			Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(userId);
	        if(userHash==null) {
	        	return;
	        }
			Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);
			if(user_session_vector!=null) {
				user_session_vector.remove(this);
			}
			if(user_session_vector!=null) {
				int size = user_session_vector.size();
				if(size==0) {
					userHash.remove(sessionId);
					NotificationUtil.getInstance().removeUserSessionId(userId,sessionId);
				}
			}
			// Counts session entries, not sockets, so a session whose list still holds another
			// endpoint keeps the user registered.
			int userSize = userHash.size();
			if(userSize==0) {
				user_websockets.remove(userId);
				logger.log(Level.FINE, "Removing user info from memory for the user::::: {0}", new Object[]{userId});
				NotificationUtil.getInstance().removeUserFromMemory(userId);
			    sendUserLogOutMessage(userId);
			}
            String close_code_reason = null;
            // For the standard CloseCodes enum, toString yields the constant name, e.g.
            // CLOSED_ABNORMALLY for 1006 and VIOLATED_POLICY for 1008; other codes match neither
            // string.
            if(reason.getCloseCode() != null){
                close_code_reason = reason.getCloseCode().toString();
            }
			// A normal closure keeps channel and opened-chat data; only these two codes clear
			// them.
			if("CLOSED_ABNORMALLY".equals(close_code_reason) || "VIOLATED_POLICY".equals(close_code_reason)) {
		        NotificationUtil.getInstance().removeUserChannelInfo(sessionId, userId);
			    NotificationUtil.getInstance().removeUserOpenedTechChats(userId);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	@OnMessage
    public String onMessage(final String message, final Session session)
    {

        try {
          // The parsed action is read but not used; malformed JSON or a missing action throws and
          // is printed, and null is returned in every case.
          JSONObject jsonObj = new JSONObject(message);
          jsonObj.getString("action");
	}
    	catch(Exception e) {
	    e.printStackTrace();
	}
    return null;
	}
	
	@OnError
	public void onError(Throwable e) {
		e.printStackTrace();
	}
	
	public Session getSession() {
		return session;
	}
	
	public static void sendMessage(String techId, String message) {
		Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(techId);
		if(userHash==null){
			return;
		}
		// Iterates a cloned key set so sessions added or removed meanwhile do not disturb the
		// loop, while lists are still read from the live table.
		Set<String> keys = ((Hashtable<String,Vector<NotificationServlet>>) userHash.clone()).keySet();
		for(String key:keys) {
			Vector<NotificationServlet> user_session_vector = userHash.get(key);
			// A key removed after the clone was taken reads as null here and is skipped.
			if(user_session_vector==null) {
				continue;
			}
			//ConcurrentModificationException check
			ArrayList<NotificationServlet> tabList = new ArrayList<NotificationServlet>(user_session_vector);
			for(NotificationServlet notif_servlet:tabList){
				// Closed endpoints are pruned from the live list, but an emptied list stays under
				// its session key until onClose or removeUserInfo removes it.
				if(!(notif_servlet.getSession().isOpen())){
					 logger.log(Level.FINE, "session is already closed in sendMessage for user ::::: {0}", new Object[]{techId});
    				 user_session_vector.remove(notif_servlet);
    				 continue;
				}
				notif_servlet.sendMessage(message);
			}
		}
    }
	
	/**
	 * Synchronized per instance so concurrent callers do not write to the same blocking basic
	 * remote at once.
	 */
	public synchronized void sendMessage(String message)
    {
        try {
        	session.getBasicRemote().sendText(message);
        }
        catch(Exception e1) {
        	// Send failures are logged and swallowed, so one broken socket does not stop delivery
        	// to the user's other endpoints.
        	logger.log(Level.SEVERE, "Exception while sending message to the user ::::: {0}", new Object[]{userId});
        	e1.printStackTrace();
        }
	}

	
	  public static void sendUserMessage(ArrayList userList, Message message) {
		    String module = message.getModule();

                    // The module is checked once for the whole list; a disabled module sends
                    // nothing to anyone.
                    if (!NotificationUtil.getInstance().isModuleEnabled(module)) {
                        logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
                        return;
                    }

			int size = userList.size();
		  for(int i =0 ; i < size ; i++) {
		        // Entries must be Strings; ids for which getUser returns null are skipped
		        // silently.
		        String techId = (String) userList.get(i);
		        User user = NotificationUtil.getInstance().getUser(techId);
		        if(user !=null){
		               String technicianId = user.getId();
		                // The JSON is rebuilt per recipient from its own id, so each user gets a
		                // separately built payload.
		                sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
		        }
		  }
	  }
	  
	  public static void sendUserMessage(ArrayList userList, Message message, String ignoreUserId) {
		    String module = message.getModule();

                    if (!NotificationUtil.getInstance().isModuleEnabled(module)) {
                        logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
                        return;
                    }

			int size = userList.size();
		  for(int i =0 ; i < size ; i++) {
		        String techId = (String) userList.get(i);
		        // The ignored id, here the user the message is about, receives nothing.
		        if(!techId.equals(ignoreUserId)) {
			        User user = NotificationUtil.getInstance().getUser(techId);
			        if(user !=null){
			               String technicianId = user.getId();
			                sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
			                try {
								// Known users also get a mobile push, and a push failure is
								// printed without stopping the loop.
								NotificationUtil.getInstance().pushChatNotificationToUserMobileDevices(techId, message, user);
							} catch (Exception e) {
								e.printStackTrace();
							}
			        } else {
			        	try {
							// Ids for which getUser returns null get a chat count update instead
							// of a socket message.
							NotificationUtil.getInstance().updateUserChatCount(techId, message);
						} catch (Exception e) {
							e.printStackTrace();
						}
			        }
		        }
		  }
	  }

	  public static void sendUserMessage(String userId, Message message) {
		    String module = message.getModule();
		    boolean is_module_enabled = false;
                    // The "request" module is validated against the page-module check, and every
                    // other module against the general module check.
                    if ("request".equals(module)) {
                        is_module_enabled = NotificationUtil.getInstance().isPageModuleEnabled(module); 
                    } else {
                        is_module_enabled = NotificationUtil.getInstance().isModuleEnabled(module);
                    }

                    if (!is_module_enabled) {
                        logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
                        return;
                    }
		 
		        User user = NotificationUtil.getInstance().getUser(userId);
		        if(user !=null){
		               String technicianId = user.getId();
		                sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
		        }
	  }
	  public static void sendUserPageMessage(String userId, Message message, String module, String moduleId) {
		    if (!NotificationUtil.getInstance().isPageModuleEnabled(module)) {
                        logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
                        return;
                    }

                    HashMap usersMap = NotificationUtil.getInstance().getPageUsersMap(module,moduleId);
		        if(usersMap !=null){
		        	Iterator it = usersMap.entrySet().iterator();
		        	while (it.hasNext()) {
		        		Map.Entry pair = (Map.Entry)it.next();
		        		String pageUserId = (String) pair.getKey();
		        		// A null userId excludes nobody; otherwise the matching page user is left
		        		// out.
		        		if(!(userId != null && userId.equals(pageUserId))) {
			        		// Each recipient passes through the single-user overload, which checks
			        		// the message's own module again, not the module argument.
			        		sendUserMessage(pageUserId,message);
		        		}
		        	}
		        }
	  }	  
	  public static void sendUserLogOutMessage(String userId) { 
		  try {
		  String status = null;
		  // A non-numeric id makes new Long throw, which the catch below prints, so no
		  // announcement is sent.
		  if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
			  // The bridge implementation is loaded reflectively by class name and instantiated on
			  // every call.
			  AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
              // For technicians the logout announcement goes out only when the bridge reports them
              // online; every other user type always gets it.
              if (sdpBridge.isTechnicianOnline(new Long(userId), "Technician")) {
            	  status = "user_logout";
              }
		  }
		  else{
		  status = "user_logout";
		  }
		 
		  if("user_logout".equals(status)) {
			  Message logout_msg =  new Message("",5000L,userId,"chat","user_logout",userId);
			  ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
			  // Broadcast to all logged-in users except the user leaving.
			  sendUserMessage(intimate_tech_list,logout_msg,userId);			  
		  }
		  }
		  catch (Exception e) {
			e.printStackTrace();
		}
	  }
	  
	  public static void sendUserLogINMessage(String userId) { 
		  try{
		  String status = "user_login";
		  // Status starts as login; a technician the bridge reports as offline is switched to
		  // logout, which suppresses the announcement entirely.
		  if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
			  AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
              if (!sdpBridge.isTechnicianOnline(new Long(userId), "Technician")) {
            	  status = "user_logout";
              }
		  }
		 
		  if("user_login".equals(status)) {
			  Message login_msg =  new Message("",5000L,userId,"chat","user_login",userId);
			  ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
			  sendUserMessage(intimate_tech_list,login_msg,userId);			  
		  }
		  }
		  catch (Exception e) {
			e.printStackTrace();
		}
	  }
	  
	  /**
	   * Drops a whole session entry with all its endpoints at once; the sockets themselves are not
	   * closed here.
	   */
	  public static void removeUserInfo(String loggedInUserId,String loggedInUserSessionId) {
		  logger.log(Level.FINE, "Removing user info from the memory for the user ::::: {0}", loggedInUserId);
		  Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(loggedInUserId);
		  // Runs before the null check, so opened tech chats are cleared even for users without
		  // any registered socket.
		  NotificationUtil.getInstance().removeUserOpenedTechChats(loggedInUserId); // Remove the user's opened tech chat stack in the memory
	      if(userHash==null) {
	    	  logger.log(Level.INFO, "NotificationServlet is empty in for removing for the user ::::: {0}", loggedInUserId);
	    	  return;
	      }
	      if(userHash.containsKey(loggedInUserSessionId)) {
	    	userHash.remove(loggedInUserSessionId);
	      	int userSize = userHash.size();
	      	if(userSize==0) {
		      		user_websockets.remove(loggedInUserId);
		      		NotificationUtil.getInstance().removeUserFromMemory(loggedInUserId);
		      		sendUserLogOutMessage(loggedInUserId);
		      	}
		      }
	      // Reached only when the user had registry entries; the early return above skips this
	      // session id removal.
	      NotificationUtil.getInstance().removeUserSessionId(loggedInUserId, loggedInUserSessionId);
	  }
}
