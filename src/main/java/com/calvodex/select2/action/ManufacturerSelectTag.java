/*
 * Serves the software manufacturer dropdown as JSONP. With no search text it starts the list with
 * a -1 filter option and passes no criteria when reading manufacturer rows; otherwise it reads the
 * rows whose name contains the trimmed text. Rows become {id, text} objects up to a cap taken from
 * the site listing setting, and the list is wrapped in the validated callback name. Any exception
 * is reported as an HTTP 500.
 */
package com.calvodex.select2.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ManufacturerSelectTag {
    public ManufacturerSelectTag() {
        super();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse res)throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            out.print(constructJSONData(req));
        } catch (Exception e) {
            res.sendError(500, e.getMessage());
            e.printStackTrace();
        }
        out.close();
        return null;
    }

    private String constructJSONData(HttpServletRequest req ) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        List allmanufacturers = new ArrayList();
        JSONObject json = new JSONObject();
        String id = "id";
        String text = "text";
        String htmlCodeForQuot = "&quot;";
        String searchText = null;
        searchText = req.getParameter("searchText");
        if (searchText == null || searchText.trim().equals("")) {
            json = new JSONObject();
            json.put(id, "-1");
            json.put(text, bnd.getString("sdp.software.license.listview.swmfg.filter"));
            allmanufacturers.add(json);
        }
        Criteria criteria = null;
        if(searchText!=null && !searchText.trim().equals("")) {
            // 2 is the LIKE comparator
            criteria = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"),"*"+searchText.trim()+"*",2,false);
        }
        Long manufacturerId = null;
        Row manufacturerRow = null;
        // The site listing count is reused as the row cap; a non-numeric value throws and ends in
        // a 500, and zero or less falls back to 100.
        Long allowedMfg = Long.valueOf(ServiceDeskUtil.getInstance().getSiteListing());
        if(allowedMfg <=0){
            allowedMfg = 100L;
        }
        // count runs one ahead of the rows added, so the loop stops after exactly allowedMfg rows:
        // with a cap of 2, the second row raises count to 3 and breaks.
        int count = 1;
        Iterator it = ServiceDeskUtil.getInstance().getSoftwareManufacturerList().getRows("SoftwareManufacturer",criteria);
        while (it.hasNext()) {
            manufacturerRow = (Row)it.next();
            manufacturerId = (Long)manufacturerRow.get("SWMANUFACTURERID");
            json = new JSONObject();
            json.put(id, manufacturerId);
            json.put(text, manufacturerRow.get("NAME").toString());
            allmanufacturers.add(json);
            count++;
            if(count>allowedMfg){
                break;
            }
        }
        // The bracket-stripping turns the list's "[a, b]" form into a JSONP call such as
        // cb([{...}, {...}]).
        return jsonpCallback(req.getParameter("callback"))
               +"(["+allmanufacturers.toString().substring(1, allmanufacturers.toString().length()-1)+"])";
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
