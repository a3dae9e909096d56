/*
 * Serves the site dropdown as a JSONP payload. execute picks the site map, using the caller's own
 * sites under restricted access and otherwise a capped list of matching sites, then makes sure a
 * requested site is present before handing the map to constructJSONData. That method prepends
 * placeholder options when no search text is given, turns each map entry into an {id, text} object
 * and wraps the list in the validated callback name. Any exception along the way, including a
 * rejected callback or an unparsable siteId, is reported as an HTTP 500 with the exception
 * message.
 */
package com.calvodex.select2.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CustomSelectTag {
    public CustomSelectTag() {
        super();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse res)throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            Map userSites = null;
            String searchText = null;
            Long siteId = null;
            searchText = req.getParameter("searchText");
            // A non-numeric siteId throws NumberFormatException here, which the catch below turns
            // into a 500.
            siteId = req.getParameter("siteId") != null ? Long.valueOf(req.getParameter("siteId")) : null;
            if (searchText != null && searchText.trim().equals("")) {
                searchText = null;
            }
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            } else {
                // The configured listing count caps how many sites are fetched; zero or a negative
                // value falls back to 100, so a setting of "0" yields a cap of 100.
                Integer siteCountAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getSiteListing());
                if (siteCountAllowed <= 0) {
                    siteCountAllowed = 100;
                }
                userSites = ServiceDeskUtil.getInstance().getAllMatchingSites(true, siteCountAllowed, req.getParameter("searchText"));
            }
            // A requested site that is missing from the fetched map, for example because it lies
            // beyond the cap or outside the search, is added by id so the current selection still
            // shows; -1 is the placeholder id and is skipped.
            if (siteId!=null&&(siteId!=-1L && !userSites.containsKey(siteId))) {
                    userSites.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
            }
            out.print(constructJSONData(req,userSites));
        } catch (Exception e) {
            res.sendError(500, e.getMessage());
            e.printStackTrace();
        }
        out.close();
        return null;
    }

    private String constructJSONData(HttpServletRequest req ,Map userSites)throws Exception{

        SDResourceBundle bnd = new SDResourceBundle(req);
        List allsites = new ArrayList(userSites.size());
        JSONObject json = new JSONObject();
        String id = "id";
        String text = "text";
        String htmlCodeForQuot = "&quot;";
        String searchText = null;
        searchText = req.getParameter("searchText");
        // Placeholder options appear only on an unfiltered load; once text is typed, only the
        // sites from the map are listed.
        if (searchText == null || searchText.trim().equals("")) {
            json = new JSONObject();
            json.put(id, "-1");
            // noallsiteoption picks the label of the -1 option: "yes" shows the no-site text, "no"
            // shows choose-site, and any other value or none shows the all-sites text.
            if(req.getParameter("noallsiteoption")!=null && "yes".equals(req.getParameter("noallsiteoption"))) {
                json.put(text, bnd.getString("sdp.admin.technician.addtechnician.nosite"));
            }
            else if ("no".equals(req.getParameter("noallsiteoption"))) {
            	json.put(text, bnd.getString("sdp.asset.assignOwner.chooseSite"));
            } else {
                json.put(text, bnd.getString("sdp.reports.globalview.allsites"));
            }
            allsites.add(json);
            // Resources not in any site option appears for 'Resources not in any site' role permission or SDAdmin
            // or if the restricted access/site ownership functionality is disabled
            if((req.getParameter("nonotinanysite")==null) && (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isRestrictedAccess()) && !("yes".equals(req.getParameter("noallsiteoption")))) {
        		// The -2 entry is left out when noallsiteoption is "yes", because the -1 entry
        		// already carries the same no-site label.
        		json = new JSONObject();
        	    json.put(id, "-2");
                json.put(text, bnd.getString("sdp.admin.technician.addtechnician.nosite"));
                allsites.add(json);
            }
        }
        
        Long site = null;
        Iterator it = userSites.keySet().iterator();
        while (it.hasNext()) {
            site = (Long)it.next();
            json = new JSONObject();
            json.put(id, site);
            json.put(text, userSites.get(site).toString());
            allsites.add(json);
        }
        // List.toString gives "[a, b]"; stripping those brackets and re-wrapping yields, for
        // callback "cb" and two entries, cb([{...}, {...}]).
        return jsonpCallback(req.getParameter("callback"))
               +"(["+allsites.toString().substring(1, allsites.toString().length()-1)+"])";
    }

    private static String jsonpCallback(String callback) {
        // Only null or dotted JavaScript identifiers pass, such as "cb" or "jQuery1.done"; names
        // like "cb()" or "a..b" throw IllegalArgumentException, which execute reports as a 500.
        if (callback != null && !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            throw new IllegalArgumentException("Invalid callback name");
        }
        return callback;
    }
}
