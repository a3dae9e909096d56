/*
 * Serves a user dropdown as JSONP. When isFilterBySite is absent, execute looks up users with a
 * limit of 25 for the requested site, for all of the caller's asset sites, for users outside any
 * site, or for site -1 when no site is given, depending on access mode and roles. When
 * isFilterBySite is present it lists purchase technicians for siteId instead. constructJSONData
 * adds a -1 prompt when no search text is given, turns each id-to-name entry into an {id, text}
 * object and wraps the list in the validated callback name; failures end as an HTTP 500.
 */
package com.calvodex.select2.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserSelectTag {
    public UserSelectTag() {
        super();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse res)throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            Map allUsers = new Hashtable();
            String searchText = null;
            String siteId = null;
            String isFilterBySite = null;
            searchText = req.getParameter("searchText");
            siteId = req.getParameter("siteId");
            isFilterBySite=req.getParameter("isFilterBySite");
            // Blank search text is treated as no search, so the lookups below run unfiltered.
            if (searchText != null && searchText.trim().equals("")) {
                searchText = null;
            }
        	// Only the parameter's presence matters: any value, even an empty one, sends the
        	// request down the purchase-technician branch.
        	if(isFilterBySite==null) {
            Integer userCountAllowed=25;
            if(siteId!=null){
                // Under restricted access, site -1 means every site the caller holds for "Asset";
                // their users are merged into one map, with later sites overwriting the same ids,
                // and the loop stops once more than 25 users are collected.
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()&& Long.parseLong(siteId)==-1)
                {
                	Vector<Long> siteIds= ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId(), "Asset");
                	for(Long id: siteIds) {
                		allUsers.putAll(ServiceDeskUtil.getInstance().getAllUser(id, userCountAllowed, searchText));
                		if(allUsers.size()>userCountAllowed)
                		{
                			for(int i=101;i<allUsers.size();i++)
                			{
                				allUsers.remove(i);
                			}
                			break;
                		}
                	}
                }
                else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && Long.parseLong(siteId)==-1)
                {
                	// A non-admin who holds the "Resources not in any site" role and asks for -1
                	// gets users looked up with a null site.
                	allUsers = ServiceDeskUtil.getInstance().getAllUser(null, userCountAllowed, searchText);
                }
                else
                	allUsers = ServiceDeskUtil.getInstance().getAllUser(Long.parseLong(siteId), userCountAllowed, searchText);
            }else{
                // With no siteId at all, the lookup is made for site -1.
                allUsers =  ServiceDeskUtil.getInstance().getAllUser(-1L, userCountAllowed, searchText);
            }
            out.print(constructJSONData(req,allUsers, false));        	
        	}
        	
        	else{
        		// In this branch siteId is required; a missing or non-numeric value throws
        		// NumberFormatException and ends in a 500.
        		allUsers=ServiceDeskUtil.getInstance().getTechniciansForPurchase(Long.parseLong(siteId), searchText);
                out.print(constructJSONData(req,allUsers, true));
        	}
        } catch (Exception e) {
            res.sendError(500, e.getMessage());
            e.printStackTrace();
        }
        out.close();
        return null;
    }
    private String constructJSONData(HttpServletRequest req ,Map allUsers , boolean isFilterBySite)throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(req);
        List totalUsers = new ArrayList(allUsers.size());
        JSONObject json = new JSONObject();
        String id = "id";
        String text = "text";
        String htmlCodeForQuot = "&quot;";
        String searchText = null;
        Long userId = null;
        searchText = req.getParameter("searchText");
        if (searchText == null || searchText.trim().equals("")) {
            json = new JSONObject();
            // Both prompts use id -1; the purchase-technician branch gets the select-technician
            // label, and every other lookup gets the select-requester label.
            if(isFilterBySite)
            {
            	  json.put(id, "-1");
            	  json.put(text, bnd.getString("sdp.change.bulkoperation.selecttechnician"));
            }
            else
            {
            	json.put(id, "-1");
            	json.put(text, bnd.getString("sdp.purcase.request.select.requester"));
            }
            totalUsers.add(json);
        } 
        // Entries follow the map's own iteration order, and each key must be a Long or the cast
        // throws.
        Iterator it = allUsers.keySet().iterator();
        while (it.hasNext()) {
            userId = (Long)it.next();
            json = new JSONObject();
            json.put(id, userId);
            json.put(text, allUsers.get(userId).toString());
            totalUsers.add(json);
        }
        // The bracket-stripping turns the list's "[a, b]" form into a JSONP call such as
        // cb([{...}, {...}]).
        return jsonpCallback(req.getParameter("callback"))
               +"(["+totalUsers.toString().substring(1, totalUsers.toString().length()-1)+"])";
    }

    private static String jsonpCallback(String callback) {
        // The callback must be null or a dotted JavaScript identifier; any other name throws, and
        // execute reports it as a 500.
        if (callback != null && !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            throw new IllegalArgumentException("Invalid callback name");
        }
        return callback;
    }
}
