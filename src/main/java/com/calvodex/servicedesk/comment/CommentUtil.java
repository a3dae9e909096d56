/*
 * Builds placeholder data and delivers notifications for comments attached to tasks, projects,
 * milestones, solutions and other entities. On a comment event, handleMentions turns mention
 * markup into user IDs and drops users that the parent entity's mention handler rejects. It then
 * writes the filtered list and the rewritten content back into the bean. sendNotifications then
 * uses those mentions: sendMailNotification fills each enabled template from
 * getCommentValuesMapForNotification, and sendTechSpaceNotification stores in-app notification
 * rows. The remaining methods query the Comments table or the list API for the latest comment,
 * reply counts and raw comment text. The single shared instance holds an sdpBridge field that
 * several methods reassign before they use it.
 */
package com.calvodex.servicedesk.comment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.comment.mentions.MentionsHandler;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUtil
{
    /**
     * Created on the first getInstance call and reused by every later caller.
     */
    private static CommentUtil commentUtil = null;

    /**
     * Reloaded by class name at the start of getRecentCommentAsJson,
     * getCommentValuesMapForNotification and handleCustomtriggers, so its value comes from
     * whichever of those ran last.
     */
    AeSdpBridgeInterface sdpBridge = null;
    
    public static CommentUtil getInstance()
    {
        if (commentUtil == null)
        {
            commentUtil = new CommentUtil();
        }
        return commentUtil;
    }

    public String getRecentComment(String module, Long moduleId) throws Exception
    {
        // Gives only the content text of the newest comment, or null when there is no module ID or
        // no comment.
        JSONObject recentCommentJSON = getRecentCommentAsJson(module, moduleId);
        return recentCommentJSON != null ? recentCommentJSON.optString("comment") : null;
    }

    /**
     * Asks the list API for one comment under the entity, sorted by created_time in descending
     * order, so the only element returned is the newest. The result is reduced to id, comment
     * (taken from content) and owner (the created_by object).
     */
    public JSONObject getRecentCommentAsJson(String module, Long moduleId) throws Exception
    {
    	if (moduleId == null)
    		return null;
        
    	JSONObject recentCommentJSON = null;
    	sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    	// Appending "/comments" to the entity's full path addresses the comment collection of that
    	// entity.
    	String path = sdpBridge.getFullPath(module, moduleId) + "/comments";
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", "1");
        list_info.put("sort_field", "created_time");
        list_info.put("sort_order", "desc");

        JSONObject response = SDPAPIUtil.invokeListAPICall("comment", list_info, path, ServiceDeskUtil.getInstance().getUserId(), true, true).er.getResultJSON(EntityOperation.GET);     
        // An empty comments array gives null, which tells callers that no recent comment exists.
        JSONObject recentComment = response.optJSONArray("comments").length() > 0 ? response.optJSONArray("comments").getJSONObject(0) : null;
        if (recentComment != null) {
        	recentCommentJSON = new JSONObject();
            recentCommentJSON.put("id", recentComment.optString("id"));
            recentCommentJSON.put("comment", recentComment.optString("content"));
            recentCommentJSON.put("owner", recentComment.optJSONObject("created_by"));
        }

        return recentCommentJSON;
    }

    /**
     * Returns the values that notification templates refer to as $Key. Any failure after the
     * bridge is loaded is printed, and the map is returned with only the keys filled before the
     * failure.
     */
    public HashMap<String, Object> getCommentValuesMapForNotification(CommentBean bean) throws Exception
    {
        HashMap<String, Object> variables = new HashMap<>();
        sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        try
        {
        	// getStringValue turns missing or null fields into "-", reads created_by as the user's
        	// name and reads created_time as its display_value.
        	variables.put("EntityId", getStringValue("parentEntityID", bean));
            variables.put("Comment", getStringValue("content", bean));
            variables.put("CommentId", getStringValue("id", bean));
            variables.put("CommentOwner", getStringValue("created_by", bean));
            variables.put("CreatedTime", getStringValue("created_time", bean));

            String url=ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
            // Any parent entity name containing "task" gets the task link; the other three links
            // need an exact name. Any other entity gets no EntityLink key.
            if(bean.getParentEntity().contains("task")){
                variables.put("EntityLink", url + "/ui/tasks?mode=detail&from=showAllTasks&taskId=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            }else if(bean.getParentEntity().equals("project")){
                variables.put("EntityLink", url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            }else if(bean.getParentEntity().equals("milestone")){
                variables.put("EntityLink", url + "/MileStoneAction.do?&submitaction=ViewMileStone&milestoneid=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            }else if(bean.getParentEntity().equals("solution")){
            	variables.put("EntityLink", url +'/'+ "ui/solutions?entity_id=" + bean.getParentEntityId()+"&mode=detail"+"&PORTALID="+MDHThreadLocal.getHelpdesk());
            }

            String path;
            NavigationInfo navigationInfo = null;
            // Task variants are reduced to "task" for the Entity value and the path lookup. The
            // GET call below still passes the original entity name.
            if (bean.getParentEntity().contains("task")) {
            	variables.put("Entity", "task");
            	path = sdpBridge.getFullPath("task", bean.getParentEntityId());
            	navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
            }
            else {
            	variables.put("Entity", bean.getParentEntity());
            	path = sdpBridge.getFullPath(bean.getParentEntity(), bean.getParentEntityId());
            	navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
            }

			// Reads the parent entity through the API layer to get its owner and title.
			EntityBeanObject parentEntityJSON = (EntityBeanObject) SDPAPIUtil
					.invokeGetAPI(bean.getParentEntity(), bean.getParentEntityId(), path, null, true, true, false, null).er.getData();
			
			// A solution holds an array of owners, which is joined by commas; owners "A" and "B"
			// give "A,B". A missing or empty array gives "-". Every other entity has one owner
			// object, read by its name.
			if (bean.getParentEntity().equals("solution")) {
				String owner = "-";
				if (parentEntityJSON.has("owner") && parentEntityJSON.getJSONArray("owner").length() != 0) {
					JSONArray ownerArr = parentEntityJSON.getJSONArray("owner");
					owner = ownerArr.getJSONObject(0).getString("name");
					for (int i = 1; i < ownerArr.length(); i++) {
						JSONObject ownerName = ownerArr.getJSONObject(i);
						owner = owner.concat(",").concat(ownerName.getString("name"));
					}
				}
				variables.put("EntityOwner", owner);
			} else {
				variables.put("EntityOwner", getStringValue("owner", parentEntityJSON));
			}

            variables.put("EntityTitle", getStringValue("title", parentEntityJSON));

            /* replies */
            variables.put("ParentComment", getStringValue("content", bean.getParentBean()));
            // When the comment is not a reply, getParentBean gives null, and getStringValue makes
            // each parent-comment key "-".
            variables.put("ParentCommentId", getStringValue("id", bean.getParentBean()));
            variables.put("ParentCommentOwner", getStringValue("created_by", bean.getParentBean()));
            // ParentEntity is the entity one level up in the navigation path, or "-" when there is
            // no navigation info.
            variables.put("ParentEntity", navigationInfo != null ? navigationInfo.getParentEntity().getName() : "-");
            // Reads the nested object named after ParentEntity. For "request" it takes subject,
            // otherwise title; with ParentEntity "project" this reads project.title. A missing
            // object gives "-".
            variables.put("ParentEntityTitle", getStringValue("request".equals(variables.get("ParentEntity")) ? "subject" : "title", parentEntityJSON.optJSONObject(variables.get("ParentEntity").toString())));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return variables;
    }
    
    /**
     * Null or missing fields both give "-", because org.json's NULL equals plain null as well.
     * owner and created_by read the nested name, keys ending in "_time" read the nested
     * display_value, and any other key is read as plain text. Any exception, such as a field that
     * is not an object, also gives "-".
     */
    public String getStringValue(String variable, JSONObject commentBean) {
    	try {
	    	if (commentBean == null || JSONObject.NULL.equals(commentBean.opt(variable))) {
	    		return "-";
	    	}
	    	else if (variable.equals("owner") || variable.equals("created_by")) {
	    		return commentBean.getJSONObject(variable).get("name").toString();
	    	}
	    	else if (variable.endsWith("_time")) {
	    		return commentBean.getJSONObject(variable).get("display_value").toString();
	    	}
	    	else {
	    		return commentBean.optString(variable);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return "-";
    }
    
    /**
     * Expands shorthand mentions and parses the content into lists keyed by "user" and
     * "placeholder". On an update, only mentions that the old content lacked are kept, so editing
     * a comment does not add its earlier mentions again. A user ID that is not numeric throws
     * NumberFormatException.
     */
    public void handleMentions(EntityEvent event) throws Exception {
    	/*get required details*/
    	APIRequest apiRequest = event.request;
		NavigationInfo navigationInfo = event.getNavigationInfo();
		CommentBean oldBean = (CommentBean) event.old_ro_beanobj;
		CommentBean commentBean = (CommentBean) event.new_beanobj;
    	
    	/*comment*/
    	String comment = commentBean.getContent();
    	/*parent Entity*/
    	String parentEntity = navigationInfo.getParentEntity().getName().contains("task") ? "task" : navigationInfo.getParentEntity().getName();
    	
    	/*creating a combined mentionsMap*/
    	comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
    	Map<String,List<String>> mentionsMap = MentionsUtil.getInstance().parseMentions(comment);
    	if(oldBean != null) {
    		Map<String,List<String>> oldMentionsMap = MentionsUtil.getInstance().parseMentions(oldBean.getContent());
            mentionsMap = MentionsUtil.getInstance().filterNewMentions(oldMentionsMap, mentionsMap);
    	}

        List<String> mentions = mentionsMap.get("user");
        if (null == mentions) {
            mentions = new ArrayList<String>();
        }
    	
    	/*collecting the mentioned user ids*/
    	List<Long> mentionsList = new ArrayList<>();
    	for(String mention : mentions) {
    		mentionsList.add(Long.parseLong(mention));
    	}
    	apiRequest.setTransientValue("mentions", mentionsList);    //this list has to be added to the transient field
    	
    	/*checking for invalid mentions*/
    	Long grandParentId = null;
    	// The grandparent ID is passed only when the navigation path has a grandparent, and null
    	// otherwise.
    	if(navigationInfo.getGrandParentInfo() != null)
    	{
    		grandParentId = navigationInfo.getGrandParentInfo().getParentId();
    	}
    	MentionsHandler mentionsHandler = MentionsUtil.getInstance().getHandlerInstance(parentEntity);
    	// Rejected users are removed from both the string and the Long lists, and their mention
    	// markup is stripped from the content, so the saved text and the notified users stay
    	// consistent.
    	List<String> rejectedUsersList = mentionsHandler.getRejectedUsersList(parentEntity, navigationInfo.getParentId(), grandParentId, mentionsList);
    	mentions.removeAll(rejectedUsersList);
    	mentionsList.removeIf(userId -> rejectedUsersList.contains(userId.toString()));
    	comment = MentionsUtil.getInstance().removeUserMentions(comment, rejectedUsersList);
    	
    	/*parsing the placeholders specified in the comment*/
    	comment = mentionsHandler.parsePlaceholders(parentEntity, navigationInfo.getParentId(), comment, mentionsList, mentionsMap.get("placeholder"));
    	
    	// Writes the filtered mentions and the rewritten content back into the bean; the
    	// notification methods later read these values.
    	commentBean.setMentions(mentionsList);
        commentBean.setContent(comment);
    }
    
    /**
     * Replaces $Key variables with values from the map; a null map leaves the content unchanged.
     * For a body (isContent true), values whose key contains "Title" are HTML-encoded and line
     * breaks become <br>, so "A\nB" becomes "A<br>B". Empty anchor tags are removed, and only
     * bodies are passed through getCleanHTML.
     */
    private String replaceModuleVaribales(String content, HashMap<String, Object> variableToKeyMap, Boolean isContent) throws Exception {
        if (variableToKeyMap == null) {
        	return content;
        }
    	
        ArrayList<String> keys = new ArrayList<>(variableToKeyMap.keySet());
        for(int i=0;i<keys.size();i++){
            String variable = keys.get(i);
            // This is a plain substring test, so "$Entity" is also found inside "$EntityLink". The
            // exact replacement is left to replaceNotificationVariable.
            if(content.indexOf("$"+variable) >= 0) {
                Object value = variableToKeyMap.get(variable);
                if(value != null && isContent && variable.contains("Title")) {
                    String temp = value.toString();
                    temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
                    value = (temp).replaceAll("\r\n|\n","<br>");
                }
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
            }
        }
        content = content.replaceAll("\\<a href=''></a>","");
        if(isContent){
            content = StringUtil.getInstance().getCleanHTML(content);
        }
        return content;
    }
    
    /**
     * Recipients are the comment's mentions when the template's email property is "Mentions", and
     * otherwise the owner of the parent comment. Null mentions give null.
     */
    private List<Long> getUsersToNotify(CommentBean newBean, CommentBean oldBean, NotificationContentForm notifyForm, HashMap variableToKeyMap ) throws Exception {
    	List<Long> userids = notifyForm.getFormEmailProperty().equals("Mentions") ? newBean.getMentions() : new ArrayList<>(Arrays.asList(newBean.getParentBean().getCommentOwner()));
        
        if(userids == null){return null;}
    	// For a solution not shown to the requester, non-technicians are dropped from the
    	// recipients.
    	if("solution".equalsIgnoreCase((String)variableToKeyMap.get("Entity")))
    	{
    		boolean isPublic = (Boolean)newBean.get("show_to_requester");
    		if(!isPublic){
    			Iterator<Long> itr = userids.iterator();
    	        while (itr.hasNext())
    	        {
    	            Long userID = itr.next();
    	            if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
    	                itr.remove();
    	        }
    		}
    	}
        if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled())
        {
	    Long userID = ServiceDeskUtil.getInstance().getUserId(); 
            // userID is a Long, so this calls remove(Object) and drops the acting user by value,
            // not by index.
            userids.remove(userID);
        }
        // Null tells the caller to skip this template. With exactly one recipient, the form also
        // records that user ID.
        if(userids.isEmpty())
        {
            return null;
        }
        else if(userids.size() == 1)
        {
            notifyForm.setRecipientUserID(userids.get(0));
        }
        return userids;
    }
    
    /**
     * Builds the variable map once, then handles each notification type in turn: load the
     * template, skip it if disabled or without recipients, adjust it for MSP, fill in the subject
     * and body, and send to each user. An exception stops the remaining types and is only printed.
     */
    public void sendMailNotification(CommentBean newBean, CommentBean oldBean, ArrayList<String> notTypes) throws Exception {
        try
        {
        	HashMap<String, Object> variableToKeyMap = getCommentValuesMapForNotification(newBean); 
        	
        	for(int i=0; i< notTypes.size(); i++)
        	{
	            NotificationContentForm notifyForm=NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());	
	            if(!notifyForm.getIsenabled())
	            {
	            	continue;
	            }
	            
	            List<Long> users = getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap);
	            if (users == null){
	            	continue;
	            }
	                
	            if(ServiceDeskUtil.isMSPOrSCP())
	            {
	            	notifyForm=MSPFactory.getMSPDeskUtil().modifyNotifyFormForMSP(notifyForm, newBean);
	            }
	
	            String title=replaceModuleVaribales(notifyForm.getSubject(), variableToKeyMap, false);
	            String desc=replaceModuleVaribales(notifyForm.getContent(), variableToKeyMap, true);
	
	            String messageID=null;
	            
	            Boolean isHTML=ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
	            ArrayList<String> toAddresses = new ArrayList<>();
	
	                String notifyMode=notifyForm.getNotifyMode();
	                for(Long user : users)
	                {
	                    String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
	
	                    // Repeated addresses are skipped only when the template forbids
	                    // duplicates; a null address never counts as a repeat.
	                    if(!notifyForm.getIsDuplicateAddressAllowed() && (address != null && toAddresses.contains(address)))
	                    {	
	                        continue;
	                    }
	                    
	                    if(address != null && (!"".equals(address) && !address.equals("null"))) 
	                    toAddresses.add(address);
	
	                    if (notifyMode.equals("E-Mail"))
	                    {
	    
	                        if (isHTML)
	                        {
	                            // HTML mails get $Username filled in separately for each
	                            // recipient; plain-text mails send the shared body.
	                            String replacedDesc = StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName(user), "Username");
	                            messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc, null, null);
	                            toAddresses.add(address);
	                        }
	                        else
	                        {
	                            messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
	                        }
	                    }
	                    else if (notifyMode.equals("SMS"))
	                    {
	
	                        String module = null;
	                        Long moduleId=null;
	                        Long loggedInUserID=ServiceDeskUtil.getInstance().getUserId();
	
	                        // SMS is sent with a null module and module ID and the logged-in
	                        // user's ID.
	                        NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);
	                    }
	                }
	                // Keeps the message ID of the last email sent, or null if only SMS went out.
	                notifyForm.setNotificationMessageID(messageID);
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mentions create one "<entity>-comment-mention" header row plus one user row for each
     * technician mentioned. A reply creates a "<entity>-comment-reply" row for the parent
     * comment's owner, if that owner is a technician. For entity "project", the module is
     * "Project" and the type is "project-comment-mention".
     */
    public void sendTechSpaceNotification(NavigationInfo navigationInfo, CommentBean bean) throws Exception{
    	String entity = navigationInfo.getParentEntity().getName();
    	if (entity.endsWith("_task")) {
    		entity = "task";
    	}
        Long projectId = navigationInfo.getParentId();
        List<Long> mentions = bean.getMentions();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject dynamicNotificationDO = DataAccessUtil.getInstance().constructDataObject();

        // The header row is added even when no mentioned user is a technician. In that case
        // nothing is saved unless a reply row adds a user row.
        if(mentions != null) {
            Row notifyRow = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity), System.currentTimeMillis(), entity + "-comment-mention", userId);
            dynamicNotificationDO.addRow(notifyRow);
            for(Long user : mentions) {
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(user)){
                    dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(notifyRow.get("DYNAMICNOTIFICATIONID"), user, false));
                }
            }
        }

        if (bean.getParentBean() != null && ServiceDeskUtil.getInstance().isTechnicianCheck(bean.getParentBean().getCommentOwner())) {

            Row notifyRow = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity), System.currentTimeMillis(), entity + "-comment-reply", userId);
            dynamicNotificationDO.addRow(notifyRow);
            dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(notifyRow.get("DYNAMICNOTIFICATIONID"), bean.getParentBean().getCommentOwner(), false));
        }

        // Saves only when at least one UserNotifications row exists, and refreshes the cache only
        // when the saved object holds DynamicNotifications.
        if (dynamicNotificationDO.containsTable("UserNotifications")) {
            DataObject notifDos = ResourcesUtil.getInstance().add(dynamicNotificationDO);
            if (notifDos.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
            }
        }
    }

    /**
     * Expects the bean's mentions already set by handleMentions. sendMailNotification catches its
     * own exceptions, so a mail failure does not stop the technician-space rows.
     */
    public void sendNotifications(CommentBean bean, NavigationInfo navigationInfo, ArrayList<String> notTypes) throws Exception {
        sendMailNotification(bean, null, notTypes);
        sendTechSpaceNotification(navigationInfo, bean);
    }
    
    /**
     * Runs only for comments on projects made by client requests. ADD maps to CommentAdded and any
     * other type to CommentUpdated. The trigger receives the project read through GET and the
     * event's changed values.
     */
    public void handleCustomtriggers(EntityEvent event) throws Exception {
    	sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    	CommentBean bean = (CommentBean)event.new_beanobj;
    	if("project".equals(bean.getParentEntity()) && event.request.requestPolicy.fromClient)
		{
    		String operation = "ADD".equals(event.getType().name()) ? "CommentAdded" : "CommentUpdated";
    		EntityBeanObject projectJSON = (EntityBeanObject) SDPAPIUtil
					.invokeGetAPI(bean.getParentEntity(), bean.getParentEntityId(), null, null, true, true, false, null).er.getData();
    		sdpBridge.invokeProjectCustomTrigger(bean.getParentEntity(), operation, null, projectJSON, event.differingValues, bean.getEntityOrRelationName(), event.new_beanobj);
		}
    }

    /**
     * PARENTID is always selected so replies can be linked to their parent. Approval
     * clarifications also need their comment and approval IDs.
     */
    public void addSelectColumnsForReplies(Entity entity, SelectQuery query)
    {
        String entityName = entity.getName();
        query.addSelectColumn(Column.getColumn("Comments", "PARENTID"));
        if("approval_clarification".equals(entityName))
        {
            query.addSelectColumn(Column.getColumn("ApprovalClarification","COMMENTID"));
            query.addSelectColumn(Column.getColumn("ApprovalClarification","APPROVALID"));
        }
    }
    /**
     * Counts Comments rows matched on PARENTID against commentId; getCountFromDB reads the result
     * from the query's first column.
     */
    public Long getReplyCount(Long commentId) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Comments"));
        query.addSelectColumn(Column.getColumn("Comments", "COMMENTID").count());
        query.setCriteria(new Criteria(Column.getColumn("Comments", "PARENTID"), commentId, 0));

        return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
    }
    /**
     * Returns the COMMENT text of the first matching row, or null when no row has this ID.
     */
    public String getComment(Long id)
        throws Exception
    {
        com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Comments"));
        sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Comments", "COMMENTID"));
        sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Comments", "COMMENT"));
        sql.setCriteria(new Criteria(Column.getColumn("Comments", "COMMENTID"), id, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.isEmpty())
            return null;
        Row row = dob.getRow("Comments");
        return row.getString("COMMENT");
    }
}
