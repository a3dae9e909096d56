/*
 * Rewrites column qualifiers in a parsed SELECT so that the name, description, contact and postal
 * columns listed in RENAME_NEW_LIST, when read through tables joined back to VendorDefinition, are
 * qualified with the VendorDefinition alias instead. transformAliasName drives the work under a
 * class lock. First getAliasName walks the statement and fills ALIAS_MAPS with alias-to-table
 * pairs from the FROM lists it reaches. Then setAliasName follows the fixed join chain and fills
 * ALIAS_NAMEMAP with alias-to-vendor-alias pairs, which transformQuery uses to requalify a
 * TableColumn. Both maps are static and shared, so they are cleared and refilled before the
 * transformer is built.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

public class AliasnameChanger extends QueryTransformer{
	
	private static final String JOINCONDITION = "joinCondition";
    private static final String VENDORDEFINITION = "VendorDefinition";
    private static final String SDORGANIZATION = "SDOrganization";
    private static final String SDORGCONTACTINFO = "SDOrgContactInfo";
    private static final String AAACONTACTINFO = "AAAContactInfo";
    private static final String AAAPOSTALADDRESS = "AaaPostalAddress";
    private static final String SDORGPOSTALADDR = "SDOrgPostalAddr";
    private static final String EMAILID = "EmailId";
    private static final String LANDLINE = "LandLine" ;
    private static final String FAX = "Fax";
    private static final String WEBURL = "Web_Url";
    private static final String DOOR_NO = "Door_No";
    private static final String STREET = "Street";
    private static final String LOCATION ="Location" ; 
    private static final String LANDMARK = "LandMark";
    private static final String CITY = "City";
    private static final String POSTALCODE = "PostalCode";
    private static final String STATE = "State";
    private static final String COUNTRY = "Country";
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";

  
  /**
   * Maps each alias on the join chain, compared case-insensitively, to the alias of the
   * VendorDefinition table it joins back to; setAliasName fills it and transformQuery reads it.
   */
  public static final TreeMap<String,String> ALIAS_NAMEMAP = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); 
	
  /**
   * Maps each FROM alias, with quotes removed and compared case-insensitively, to its table name;
   * when an alias repeats, the table seen last is kept.
   */
  public static final TreeMap<String,String> ALIAS_MAPS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);     

  /**
   * Built once at class load and holds a single rule; tableInformationList describes its three
   * keyed maps.
   */
  private static final ArrayList<HashMap<String, TreeMap<String,String>>> RENAME_NEW_LIST = tableInformationList();
	
  
  public AliasnameChanger(SelectQueryStatement statement) {
	super(statement);
  }
  
  /**
   * Returns whether any qualifier was rewritten. The lock covers clearing, filling and using the
   * two static maps, so concurrent calls cannot mix each other's aliases.
   */
  public static boolean transformAliasName(SelectQueryStatement statement) {
    synchronized (AliasnameChanger.class) {
    ALIAS_MAPS.clear();
    ALIAS_NAMEMAP.clear();
 	// The maps are filled before the transformer is built, so they are ready when transformQuery
 	// reads them.
 	setAliasName(statement);
    new AliasnameChanger(statement);
    // isReplacementNeeded is inherited from QueryTransformer and is set by transformQuery when it
    // replaces a qualifier.
    return isReplacementNeeded;
    }
  }
  
  @Override
  public void transformQuery(TableColumn tableColumn) {
    if (tableColumn != null) {
      RENAME_NEW_LIST.forEach(map -> {
        String aliasName = tableColumn.getTableName();
        String columnName = removeQuotes(tableColumn.getColumnName());
        TreeMap<String, String> columnMap = map.get("column");
        // Only qualified columns whose bare name is in the rule's column set are touched, such as
        // o.Name; an unqualified Name is left alone.
        if (aliasName != null && columnMap.containsKey(columnName)) {    
          // Quoting is recorded before the qualifier is stripped, so a quoted qualifier like "c"
          // comes back as a quoted vendor alias.
          boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
          aliasName = removeQuotes(aliasName);
          if (ALIAS_NAMEMAP.containsKey(aliasName)) {
            String newAliasName = ALIAS_NAMEMAP.get(aliasName);
            if (isDoubleQuotes) {
              newAliasName = addDoubleQuotes(newAliasName);
            }
            isReplacementNeeded = true;
            tableColumn.setTableName(newAliasName);
          }
        }
      });
    }
  }

  /**
   * For example, FROM VendorDefinition v JOIN SDOrganization o ON v.vendorid = o.org_id JOIN
   * SDOrgContactInfo c ON o.org_id = c.org_id yields v→v, o→v and c→v, so c.Name later becomes
   * v.Name.
   */
  public static void setAliasName(SelectQueryStatement statement) {
	  getAliasName(statement);
	  // Reduces the query text to lower case with no spaces or double quotes, the same form the
	  // rewritten join conditions are reduced to before the substring test.
	  String query = StringUtils.replace(statement.toString().toLowerCase(), " ", "");
	  if (query.contains("\"")) {
	      query = StringUtils.replace(query, "\"", "");
	    }
	  String finalQuery  = query; 
	  RENAME_NEW_LIST.forEach(item -> {
		 TreeMap<String,ArrayList<String>> tableAliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	     Iterator<Map.Entry<String, String>> tableIterator = item.get("table").entrySet().iterator();
	     while(tableIterator.hasNext()) {
	    	Map.Entry<String, String> tablemap = tableIterator.next();  
	        String tableName = tablemap.getValue();
            ArrayList<String> alias = new ArrayList<>();
            Iterator<Map.Entry<String, String>> iterator = ALIAS_MAPS.entrySet().iterator();
            // With no aliases in the query, the table name stands as its own alias; in an aliased
            // query, a table with no alias gets an empty list.
            if(!(ALIAS_MAPS.size() == 0)) { 
                 while(iterator.hasNext()) {
                	 Map.Entry<String, String> map = iterator.next();
                     if(map.getValue().equalsIgnoreCase(tableName)) {
                    	alias.add(map.getKey());
                     }
                	 
                 }
            }
            else {
            	alias.add(tableName);
            }           
                tableAliasMap.put(tableName, alias);
        }
	    Iterator<Map.Entry<String, String>> joinIterator = item.get(JOINCONDITION).entrySet().iterator(); 
	    // i walks the chain pairwise: join1 pairs table1 with table2, join2 pairs table2 with
	    // table3, and so on. This relies on the join keys sorting join1 to join5 in the same order
	    // as the table keys.
	    int i =1;
	    while(joinIterator.hasNext()) {
	    	Map.Entry<String, String> joins = joinIterator.next();
	        String[] join = joins.getValue().split(",");
	        String tableName1 = item.get("table").get("table"+i++);
	        // the postal address branch joins back to SDOrganization, not to AAAContactInfo
	        if(tableName1.equals(AAACONTACTINFO)) {
	          tableName1 = SDORGANIZATION;
	         }
	        String tableName2 = item.get("table").get("table"+i);
	        // A join is skipped when its second table has no alias in the query.
	        if(!(tableAliasMap.get(tableName2).size() == 0)) {
	        	for(String alias1 : tableAliasMap.get(tableName1)) {
	        		if(tableName1.equalsIgnoreCase(VENDORDEFINITION)) {
	        			// The VendorDefinition alias is the root of every mapping and maps to
	        			// itself, so its own listed columns are also rewritten to the same
	        			// qualifier and set the flag.
	        			ALIAS_NAMEMAP.put(alias1, alias1);
	        		}
	        		 for(String alias2:tableAliasMap.get(tableName2)) {
	                	 // Puts the real aliases in place of the lower-case table names in both
	                	 // written orders, e.g. join1 with v and o gives v.vendorid = o.org_id and
	                	 // o.org_id = v.vendorid. The first table goes through a regular
	                	 // expression, so its dot matches any character.
	                	 String replacejoin1 = StringUtils.replace(join[0], tableName2.toLowerCase()+".", alias2+".");
	   	                 replacejoin1 = RegExUtils.replaceAll(replacejoin1, tableName1.toLowerCase()+".", alias1+".");

	   	                 String replacejoin2 = StringUtils.replace(join[1], tableName2.toLowerCase()+".", alias2+".");
	   	                 replacejoin2 = RegExUtils.replaceAll(replacejoin2, tableName1.toLowerCase()+".", alias1+".");   	 
	   	                 // alias2 inherits the root only if the query contains either form and
	   	                 // alias1 already has a root, so mappings spread down the chain from the
	   	                 // vendor alias; the break keeps the first matching alias2 for each
	   	                 // alias1.
	   	                 if((finalQuery.contains(StringUtils.replace(replacejoin1.toLowerCase(), " ", "")) || 
	   	                		 finalQuery.contains(StringUtils.replace(replacejoin2.toLowerCase(), " ", ""))) && ALIAS_NAMEMAP.containsKey(alias1)) {
	   	                	 ALIAS_NAMEMAP.put(alias2, ALIAS_NAMEMAP.get(alias1));
	   	                	 break;
	   	                 }
	   			
	                	 

	                 }
	                
	        	}
	        }
	    }

	   }
	 );
  }

  /**
   * Walks a parsed fragment recursively and records alias-to-table pairs in ALIAS_MAPS for FROM
   * tables given by name. Every branch returns its argument unchanged as an object.
   */
  public static Object getAliasName(Object object) {
    if (object instanceof SelectColumn) {
        SelectColumn selectColumn = (SelectColumn) object; 
        Vector columnVector = selectColumn.getColumnExpression();
        Iterator columneVectorIterator  = columnVector.iterator();
        while(columneVectorIterator.hasNext()) {
            Object columnObject  = columneVectorIterator.next();
        	if (columnObject instanceof FunctionCalls) {
        		FunctionCalls function = (FunctionCalls) columnObject;
        		Vector functionVector = function.getFunctionArguments();
        		Iterator functionVectorIterator= functionVector.iterator();
        	while(functionVectorIterator.hasNext()) {
        	      Object functionObject  = functionVectorIterator.next();
        		  getAliasName(functionObject);
 	      }   
        }
        	else if(columnObject instanceof SelectQueryStatement) {
        		getAliasName(columnObject);         
          }
        	else if(columnObject instanceof CaseStatement) {
        		getAliasName(columnObject); 
        }
        	else if(columnObject instanceof SelectColumn) {
        		getAliasName(columnObject);          
        }
   }  
        return object;
        
 }
    else if (object instanceof CaseStatement) {
        CaseStatement caseStatement = (CaseStatement)object;
        getAliasName(caseStatement.getCaseCondition());
        getAliasName(caseStatement.getWhenClauseList());
        getAliasName(caseStatement.getElseStatement());
        return object;
      }
      else if (object instanceof WhenStatement) {
    	  WhenStatement whenStatement = (WhenStatement)object;
          getAliasName(whenStatement.getWhenCondition());
          getAliasName(whenStatement.getThenStatement());
          return object;
     }
      else if (object instanceof WhereItem) {
        WhereItem whereItem = (WhereItem)object;
        // Each side passes its column-expression Vector, which is handled by the Vector branch at
        // the end.
        if (whereItem.getLeftWhereExp() != null)
          getAliasName(whereItem.getLeftWhereExp().getColumnExpression());
        if (whereItem.getRightWhereExp() != null)
          getAliasName(whereItem.getRightWhereExp().getColumnExpression());
        return object;
      }
      else if (object instanceof WhereExpression) {
        Vector<?> whereItems = ((WhereExpression)object).getWhereItems();
        for (Object whereItemObject : whereItems) {
          if (((WhereItem)whereItemObject).getLeftWhereExp() != null) {
            Vector<?> leftWhereColumn = ((WhereItem)whereItemObject).getLeftWhereExp().getColumnExpression();
            for (Object leftWhereColumnObject : leftWhereColumn) {
              // Bare TableColumn items and parenthesis tokens cannot hold a FROM list, so they are
              // skipped.
              if (!(leftWhereColumnObject instanceof TableColumn) && !leftWhereColumnObject.equals("(") && !leftWhereColumnObject.equals(")"))
                getAliasName(leftWhereColumnObject); 
            } 
          } 
          if (((WhereItem)whereItemObject).getRightWhereExp() != null) {
            Vector<?> rightWhereColumn = ((WhereItem)whereItemObject).getRightWhereExp().getColumnExpression();
            for (Object rightWhereColumnObject : rightWhereColumn) {
              if (!(rightWhereColumnObject instanceof TableColumn) && !rightWhereColumnObject.equals("(") && !rightWhereColumnObject.equals(")"))
                getAliasName(rightWhereColumnObject); 
            } 
          } 
        } 
        return object;
      }
      else if (object instanceof SelectQueryStatement) {
        SelectQueryStatement sql = (SelectQueryStatement)object;
        Vector selectItemList = sql.getSelectStatement().getSelectItemList();
        for (Object selectObject : selectItemList)
          getAliasName(selectObject); 
        WhereExpression whereExpression = sql.getWhereExpression();
        if (whereExpression != null) {
          Vector<?> whereVector = sql.getWhereExpression().getWhereItems();
          for (Object whereObject : whereVector)
            getAliasName(whereObject); 
        } 
        HavingStatement havingStatement = sql.getHavingStatement();
        if (havingStatement != null) {
          Vector<?> havingVector = havingStatement.getHavingItems();
          for (Object havingObject : havingVector)
            getAliasName(havingObject); 
        } 
        OrderByStatement orderByStatement = sql.getOrderByStatement();
        if (orderByStatement != null) {
          Vector<?> orderByVector = orderByStatement.getOrderItemList();
          for (Object orderByObject : orderByVector)
            getAliasName(((OrderItem)orderByObject).getOrderSpecifier()); 
        } 
        FromClause fromClause = sql.getFromClause();
        if (fromClause != null) {
          Vector<?> fromItems = fromClause.getFromItemList();
          for (Object fromObject : fromItems) {
            if (fromObject instanceof FromTable) {
              FromTable fromTable = (FromTable)fromObject;
              Object tableNameObject = fromTable.getTableName();
              if (tableNameObject instanceof String) {
                String tableStr = (String)tableNameObject;
                String upperCaseTableStr = tableStr.toUpperCase();
                // Table text containing SELECT and FROM is put back in parentheses; a String
                // matches no branch of this method, so that text is not walked.
                if (upperCaseTableStr.contains("SELECT") && upperCaseTableStr.contains("FROM")) {
                  fromTable.setTableName("(" + getAliasName(tableStr) + ")");
                  continue;
                }
                String tableName =  (String)tableNameObject;
                tableName = removeQuotes(tableName);
                String aliasName = fromTable.getAliasName();
                // Tables without an alias are not recorded, so a query with no aliases leaves
                // ALIAS_MAPS empty, which setAliasName handles separately.
                if(aliasName != null) {
                     ALIAS_MAPS.put(removeQuotes(aliasName), tableName);
                }
                continue;
              }
              // A parsed subquery in FROM is walked so its aliases enter the same map, then
              // wrapped in parentheses.
              if (tableNameObject instanceof SelectQueryStatement)
                fromTable.setTableName("(" + getAliasName(tableNameObject) + ")"); 
            } 
          } 
        } 
        return object;
      }
      else if (object instanceof Vector) {
        Vector vector = (Vector)object;
        // Each element is written back with the walk's result, which is that same element.
        for (int iter = 0; iter < vector.size(); iter++)
          vector.set(iter, getAliasName(vector.get(iter))); 
      } 
      return object;
	
	}
  
  /**
   * Builds the single rule. Keys table1 to table6 give the chain from VendorDefinition through
   * SDOrganization to the contact and postal tables. Keys join1 to join5 give each link in lower
   * case, in both orders. The column keys give the names transformQuery requalifies.
   */
  private static ArrayList<HashMap<String , TreeMap<String, String>>> tableInformationList(){
	  ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();
	   TreeMap<String,String> tableMap =new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	   tableMap.put("table1", VENDORDEFINITION);
	   tableMap.put("table2", SDORGANIZATION);
	   tableMap.put("table3", SDORGCONTACTINFO);
	   tableMap.put("table4", AAACONTACTINFO);
	   tableMap.put("table5", SDORGPOSTALADDR);
	   tableMap.put("table6", AAAPOSTALADDRESS);
	   TreeMap<String,String> joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	   // Each value needs a comma between its two orders, because setAliasName splits on it and
	   // reads both halves.
	   joinMap.put("join1","vendordefinition.vendorid = sdorganization.org_id,"+"sdorganization.org_id = vendordefinition.vendorid");
	   joinMap.put("join2","sdorganization.org_id = sdorgcontactinfo.org_id,"+"sdorgcontactinfo.org_id = sdorganization.org_id");
	   joinMap.put("join3","sdorgcontactinfo.contactinfo_id = aaacontactinfo.contactinfo_id,"+"aaacontactinfo.contactinfo_id = sdorgcontactinfo.contactinfo_id"); 
	   // join4 links SDOrganization, not table4, to table5; setAliasName puts SDOrganization in
	   // place of table4 when that pair comes up.
	   joinMap.put("join4","sdorganization.org_id = sdorgpostaladdr.org_id,"+"sdorgpostaladdr.org_id = sdorganization.org_id"); 
	   joinMap.put("join5","sdorgpostaladdr.postaladdr_id = aaapostaladdress.postaladdr_id,"+"aaapostaladdress.postaladdr_id = sdorgpostaladdr.postaladdr_id");
       TreeMap<String,String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
       columnMap.put(NAME, NAME);
       columnMap.put(DESCRIPTION, DESCRIPTION);
       columnMap.put(EMAILID,EMAILID);
       columnMap.put(LANDLINE, LANDLINE);
       columnMap.put(FAX, FAX);
       columnMap.put(WEBURL, WEBURL);
       columnMap.put(DOOR_NO,DOOR_NO);
       columnMap.put(STREET,STREET);
       columnMap.put(LOCATION,LOCATION);
       columnMap.put(CITY,CITY);
       columnMap.put(POSTALCODE,POSTALCODE);
       columnMap.put(LANDMARK,LANDMARK);
       columnMap.put(STATE,STATE);
       columnMap.put(COUNTRY,COUNTRY);
       HashMap<String,TreeMap<String,String>> map = new HashMap<>();
       map.put("table", tableMap);
       map.put(JOINCONDITION, joinMap);
       map.put("column",columnMap);
       list.add(map);
	return list;
  }

}
