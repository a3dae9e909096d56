/*
 * Handles one v1 API call on CIDetails. performOperation builds a criteria from the URL or the XML
 * criteria element, and loads the matching rows, or an empty data object for add. It then applies
 * the operation and renders the affected rows with getResponse. getFields maps the XML field names
 * to columns and rejects any other name with code 3001. The operation name given to the
 * constructor picks the branch and the verb used in the answer.
 */
package com.calvodex.servicedesk.sdpapi.executor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

/**
 * The configuration items of the inventory (CIDetails), module "cmdb" of the v1 API. A call's XML
 * holds <record> elements (fields name, type, description) to add, or to set on the records that
 * its <criteria> element (the same fields, all to match; none: every record) selects for update;
 * read and delete take the criteria alone. A URL call names the record: /api/cmdb/<name>, or
 * /api/cmdb/delete/<name>. The answer lists the records added, read, updated or deleted.
 */
public class CIExecutor extends SDPAPIModuleExecutor
{
	private static final String TABLE = "CIDetails";
	/**
	 * The only fields accepted in the XML, and the only columns written back in the answer.
	 */
	private static final Map<String, String> COLUMNS = Map.of("name", "CINAME", "type", "CITYPE", "description", "DESCRIPTION");
	/**
	 * The past-tense verb for each operation in the result message; an operation not listed puts
	 * null into the message.
	 */
	private static final Map<String, String> DONE = Map.of("add", "added", "read", "found", "update", "updated", "delete", "deleted");

	public CIExecutor(String operationName, Long technicianID)
	{
		super(operationName, technicianID);
	}

	@Override
	public Object performOperation(Object input, ArrayList<String> urlTokenList, Object params) throws Exception
	{
		Element api = input == null ? null : ((Document) input).getDocumentElement();
		NodeList records = api == null ? null : api.getElementsByTagName("record");
		NodeList criteriaElements = api == null ? null : api.getElementsByTagName("criteria");
		// With no XML body, the last URL token is the name: /cmdb/delete/web-01 matches CINAME
		// web-01. With a body, the criteria starts as null and comes only from the criteria
		// element.
		Criteria criteria = api == null ? new Criteria(Column.getColumn(TABLE, "CINAME"), urlTokenList.get(urlTokenList.size() - 1), QueryConstants.EQUAL) : null;
		// Only the first criteria element is read; each of its fields adds an EQUAL test, ANDed
		// onto the others.
		if (criteriaElements != null && criteriaElements.getLength() > 0)
		{
			for (Map.Entry<String, String> field : getFields(criteriaElements.item(0)).entrySet())
			{
				Criteria match = new Criteria(Column.getColumn(TABLE, field.getKey()), field.getValue(), QueryConstants.EQUAL);
				criteria = criteria == null ? match : criteria.and(match);
			}
		}
		ResourcesUtil resources = ResourcesUtil.getInstance();
		// Add starts from an empty data object, so the answer lists only the new rows.
		DataObject data = "add".equals(operationName) ? resources.constructDataObject() : resources.get(TABLE, criteria);
		List<Row> rows = new ArrayList<>();
		data.getRows(TABLE).forEachRemaining(rows::add);
		if ("add".equals(operationName))
		{
			// Add needs an XML body, since records is read here. Each record becomes one new row,
			// and one add call stores them all.
			for (int i = 0; i < records.getLength(); i++)
			{
				Row row = new Row(TABLE);
				getFields(records.item(i)).forEach(row::set);
				data.addRow(row);
				rows.add(row);
			}
			resources.add(data);
		}
		else if ("update".equals(operationName) && !rows.isEmpty())
		{
			// Only the first record's fields are applied, to every matched row. With no match,
			// nothing is written and the answer lists no records.
			Map<String, String> values = getFields(records.item(0));
			for (Row row : rows)
			{
				values.forEach(row::set);
				data.updateRow(row);
			}
			resources.update(data);
		}
		else if ("delete".equals(operationName) && !rows.isEmpty())
		{
			// Deletes by the matched rows' CIIDs in a single IN criteria; rows still holds them,
			// so the answer shows what was removed.
			resources.delete(new Criteria(Column.getColumn(TABLE, "CIID"), rows.stream().map(row -> row.get("CIID")).toArray(), QueryConstants.IN));
		}
		return getResponse(rows);
	}

	/** The fields of an element: column to text. */
	private Map<String, String> getFields(Node element) throws SDPAPIException
	{
		Map<String, String> fields = new LinkedHashMap<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				String column = COLUMNS.get(node.getNodeName());
				if (column == null)
				{
					throw new SDPAPIException("Unknown field " + node.getNodeName() + ".", 3001);
				}
				// The text is trimmed. A repeated field keeps its last value, and non-element
				// children, such as whitespace text, are skipped.
				fields.put(column, node.getTextContent().trim());
			}
		}
		return fields;
	}

	/** <API version="1.0"><response><operation> with name, result and the records under Details. */
	private Document getResponse(List<Row> rows) throws Exception
	{
		JSONArray records = new JSONArray();
		for (Row row : rows)
		{
			JSONObject record = new JSONObject().put("id", row.get("CIID"));
			// Each record gets id plus every field under its API name, read from the row's column.
			COLUMNS.forEach((field, column) -> record.put(field, row.get(column)));
			records.put(record);
		}
		JSONObject result = new JSONObject().put("status", "Success").put("message", rows.size() + " record(s) " + DONE.get(operationName) + ".");
		JSONObject operation = new JSONObject().put("name", operationName).put("result", result).put("Details", new JSONObject().put("record", records));
		// XML.toString writes the record array as repeated record elements. The string is then
		// parsed again so the caller receives a DOM Document.
		String xml = "<API version=\"1.0\"><response>" + XML.toString(new JSONObject().put("operation", operation)) + "</response></API>";
		return SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
