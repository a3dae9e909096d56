/*
 * Turns a filled JasperReports print into a compact XML document that keeps only text elements
 * with a key. Report-level fields become single CDATA elements, column-header texts are stored in
 * columnHeaders, and detail texts are wrapped into Row elements using those stored headers.
 * exportReportToStream drives the run: it opens the writer and the root element, then exports the
 * parts and then each page in range, and page export reaches exportElement and exportText for
 * every element. Header texts must come before detail texts in print order.
 */
package com.calvodex.servicedesk.reports.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.PrintPart;
import net.sf.jasperreports.engine.PrintParts;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.export.XmlExporterOutput;

import org.apache.commons.lang3.StringUtils;

/**
 * This class overrides JRXmlExporter class. Only keyed text elements are exported; column details are grouped into rows by the collected column headers.
 */
public class XMLExporter extends JRXmlExporter {

    /**
     * Header names in the order their header texts were met; the first and last entries mark where
     * a Row opens and closes. Nothing here clears the list, so it grows for the life of the
     * instance.
     */
    private ArrayList<String> columnHeaders = new ArrayList<String>();

    public XMLExporter() {
        this(DefaultJasperReportsContext.getInstance());
        columnHeaders = new ArrayList<String>();
    }

    public XMLExporter(JasperReportsContext jasperReportsContext) {
        super(jasperReportsContext);
    }

    /**
     * Applies the exporter filter and then passes on only JRPrintText elements, so images, lines
     * and frames produce no output at all.
     */
    public void exportElement(JRPrintElement element) throws IOException, JRException {
        checkInterrupted();
        if (filter == null || filter.isToExport(element)) {
            if (element instanceof JRPrintText) {
                exportText((JRPrintText) element);
            }
        }
    }

    public void exportText(JRPrintText text) throws IOException {
        if (text != null && text.getKey() != null) {
        	 // Elements without a key are dropped. The switch branches on the category that
        	 // ReportExporterConstants.getReportExportKey returns for the full key. Keys of the
        	 // other categories carry the header name after the separator string, which split
        	 // takes as element [1].
        	 switch (ReportExporterConstants.getReportExportKey(text.getKey())) {
             case "ReportTitle":
             case "ReportGeneratedBy":
             case "OrgName":
             case "ReportTotalRecords":
                 if (text.getOriginalText() != null) {
                     xmlWriter.writeCDATAElement(text.getKey(), text.getOriginalText(), "truncateIndex", text.getTextTruncateIndex());
                 }
             break;
             // The writer's open element is closed before a new GroupBy element starts. The group
             // value is written under the escaped header name.
             case "GroupHeader":
                 xmlWriter.closeElement(true);
                 xmlWriter.startElement("GroupBy");
                 xmlWriter.writeCDATAElement(escapeElementName(text.getKey().split("_&_&_ReportExporterConstants_&_&_")[1]), text.getOriginalText(), "truncateIndex", text.getTextTruncateIndex());
             break;
             case "ReportColumnDetails": 
                 String headerName = text.getKey().split("_&_&_ReportExporterConstants_&_&_")[1];
                 // A Row opens when the header equals the first stored header and closes when it
                 // equals the last. For headers [Id, Subject, Status], the detail text for Id
                 // opens the Row and the text for Status closes it. A null detail text skips only
                 // its own cell, not the Row boundary.
                 if(headerName.equals(columnHeaders.get(0))) {
                     xmlWriter.startElement("Row");
                 }
                 if(text.getOriginalText()!=null) {
                     xmlWriter.writeCDATAElement(escapeElementName(headerName), text.getOriginalText(), "truncateIndex", text.getTextTruncateIndex());
                 }
                 if(headerName.equals(columnHeaders.get(columnHeaders.size()-1))) {
                     xmlWriter.closeElement();
                 }
             break;
             case "ReportColumnHeader":
                 // Header names are appended in print order, which is what gives the Row
                 // boundaries above their meaning.
                 columnHeaders.add(text.getKey().split("_&_&_ReportExporterConstants_&_&_")[1]);
                 break;
            }
        }
    }
    
    @Override
    protected void exportReportToStream(Writer os) throws IOException, JRException {

        // The report version property is read before writing starts, the same as in the parent
        // exporter.
        this.version = getPropertiesUtil().getProperty(this.jasperPrint, "net.sf.jasperreports.report.version");

        this.xmlWriter = new SDPXmlWriteHelper((Writer) os);
        this.xmlWriter.writeProlog(((XmlExporterOutput) this.getExporterOutput()).getEncoding());
        this.xmlWriter.startElement("report", this.getNamespace());

        // Only the first exporter input item is exported, even when several are configured.
        setCurrentExporterInputItem(exporterInput.getItems().get(0));

        List<JRPrintPage> pages = jasperPrint.getPages();
        JRAbstractExporter.PageRange pageRange = getPageRange();
        // With no page range, every page is exported: for 5 pages the indexes run from 0 to 4.
        int startPageIndex = (pageRange == null || pageRange.getStartPageIndex() == null) ? 0 : pageRange.getStartPageIndex();
        int endPageIndex = (pageRange == null || pageRange.getEndPageIndex() == null) ? (pages.size() - 1) : pageRange.getEndPageIndex();

        PrintParts printParts = jasperPrint.getParts();
        // Parts are exported before any page.
        if (printParts != null && printParts.hasParts()) {
            Iterator<Map.Entry<Integer, PrintPart>> partsEntryIter = printParts.partsIterator();
            while (partsEntryIter.hasNext()) {
                Map.Entry<Integer, PrintPart> partsEntry = partsEntryIter.next();
                exportPart(partsEntry.getKey(), partsEntry.getValue());
            }
        }

        if (pages != null && !pages.isEmpty()) {
            for (int i = startPageIndex; i <= endPageIndex; i++) {
                checkInterrupted();

                JRPrintPage page = pages.get(i);
                exportPage(page);
            }
        }

        // Closes the root report element opened above, then flushes so buffered text reaches the
        // caller's Writer.
        this.xmlWriter.closeElement();
        os.flush();
    }

    /**
     * First turns spaces into underscores, then replaces every other non-letter, non-digit
     * character with its Unicode name, spaces removed. The underscore is covered by that second
     * step too, so "Due By" becomes "Due_By" and then "DueLOWLINEBy", and "A/B" becomes
     * "ASOLIDUSB". The char array is taken once, so a character that occurs again is already gone
     * when the loop reaches it.
     */
    public static String escapeElementName(String elementName) {
        elementName = StringUtils.replace(elementName, " ", "_");
        for(char c : elementName.toCharArray()) {
            if(!Character.isLetterOrDigit(c)) {
                elementName = StringUtils.replace(elementName, String.valueOf(c), StringUtils.replace(Character.getName(c), " ", ""));
            }
        }
        return elementName;
    }
    
    /**
     * Returns the fully qualified class name as the key for this exporter.
     */
    @Override
    public String getExporterKey() {
        return getClass().getName();
    }
}
