/*
 * Runs one of the two ParserUtil reports, chosen by the "parser" request parameter. "serverParser"
 * runs the log parser and any other value runs the thread-dump parser; both then forward to
 * "success".
 */
package com.calvodex.servicedesk.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerParseAction {
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String parserFileName = request.getParameter("parser");
        ParserUtil parserutil = new ParserUtil();

        if (parserFileName.equals("serverParser")) {
            boolean flag = parserutil.serverLogParser();
            // A false flag means a log parse was already marked in progress and nothing was
            // written.
            request.setAttribute("flag", flag);
        } else {
            parserutil.threadumpParser();
        }
        return mapping.findForward("success");
    }    
    
}
