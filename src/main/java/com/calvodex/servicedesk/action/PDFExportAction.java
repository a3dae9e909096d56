/*
 * The request and response are passed to PDFExport.HandlePdfCall, which writes the whole answer.
 * The null forward tells the MVC layer that no page follows.
 */
package com.calvodex.servicedesk.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.PDFExport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /PDFExport.do: a page (url) or an HTML snippet (options.content) of the parameter "options"
 * exported as PDF or screenshot; PDFExport writes the answer.
 */
public class PDFExportAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        new PDFExport().HandlePdfCall(request, response);
        return null;
    }
}
