/*
 * Expands ${GV.GROUP.VARIABLE} placeholders in text with values from the global variable tables.
 * replace walks the input match by match, copies the text between matches, and asks
 * getValueToReplaceForGV for each value. It fetches one joined DataObject per call from
 * getGVJoinDataObj, which serves it from the "Global_Variables" cache or, on a miss, builds it
 * with an inner join of groups and their variables. Placeholders that cannot be resolved stay in
 * the text as written.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalVariablesUtil {
    
    private static final Logger LOGGER = Logger.getLogger(GlobalVariablesUtil.class.getName());

    /**
     * Null input returns null, and input of six characters or fewer comes back unchanged without a
     * search. The shortest placeholder, "${GV.a.b}", is nine characters long.
     */
    public static String replace(String input, boolean toConvertEncrypt, boolean encode) throws Exception {

        DataObject gvJoinDO = getGVJoinDataObj();
        // Matches patterns of type ${GV.GROUPNAME.VARIABLENAME}
        Pattern gvPat = Pattern.compile("(\\$\\{GV\\.(\\w+)\\.(\\w+)\\})");
        // Holds the prepared string
        String preparedString = "";
        StringBuilder sb = new StringBuilder();

        // Position of the previous match found.
        int prevMatchPosn = 0;

        if ((input != null) && (input.length() > 6)) {

            Matcher matcher = gvPat.matcher(input);

            int matchPosn = 0;

            // Each search starts at the end of the previous match, so the text between matches is
            // copied verbatim. For "Hi ${GV.G.N}!" with N resolving to "Bob", the match spans 3 to
            // 12: "Hi " is appended, then "Bob", then the tail "!", giving "Hi Bob!".
            while (matcher.find(prevMatchPosn)) {

                matchPosn = matcher.start();

                if (matchPosn != prevMatchPosn) {

                    sb.append(input.substring(prevMatchPosn, matchPosn));
                }

                String toReplace = matcher.group();

                // Replaces the string to be replaced with the value of the Global Variable.
                String replacedString = getValueToReplaceForGV(toReplace, gvJoinDO, toConvertEncrypt, encode);

                // Appends the string which is replaced.
                sb.append(replacedString);
                prevMatchPosn = matcher.end();
            }
        }

        // The tail after the last match is appended here; when nothing matched, prevMatchPosn is 0
        // and this is the whole input.
        preparedString = (input == null) ? null : sb.append(input.substring(prevMatchPosn, input.length())).toString();

        return preparedString;
    }

    public static String getValueToReplaceForGV(String toReplace, DataObject gvDO, boolean encryptConv, boolean encode) throws Exception {

        String replacedString = "";

        // The text is cut after the first dot and before the closing brace, so "${GV.Mail.Host}"
        // yields "Mail.Host", groupName "Mail" and variableName "Host".
        String toSearch = toReplace.substring(toReplace.indexOf(".") + 1, toReplace.contains("}") ? toReplace.indexOf("}") : toReplace.length());

        String groupName = toSearch.substring(0, toSearch.indexOf("."));
        String variableName = toSearch.substring(toSearch.lastIndexOf(".") + 1);

        // Only a group flagged ACTIVE matches, and the lookup filters the rows already held in the
        // joined DataObject.
        Row groupRow = gvDO.getRow("GlobalVariableGroup", new Criteria(Column.getColumn("GlobalVariableGroup", "NAME"), groupName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("GlobalVariableGroup", "ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)));

        if (groupRow != null) {

            Long groupId = (Long) groupRow.get("GROUPID");

            // The key is matched within the found group's ID, so the same variable key can exist
            // in several groups.
            Row valueRow = gvDO.getRow("GlobalVariable", new Criteria(Column.getColumn("GlobalVariable", "VARIABLEKEY"), variableName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), groupId, QueryConstants.EQUAL)));

            if (valueRow != null) {

                String valueOfVar = (String) valueRow.get("VARIABLEVALUE");

                // An encrypted value is decrypted only when encryptConv is true; otherwise the
                // placeholder text itself is returned, so the stored ciphertext never reaches the
                // output.
                if ((Boolean) valueRow.get("IS_ENCRYPTED")) {

                    if (encryptConv) {
                        valueOfVar = CryptoUtil.decrypt(valueOfVar);
                    } else {
                        valueOfVar = toReplace;
                    }
                }

                // HTML encoding runs after decryption and also covers the placeholder text kept
                // for an encrypted value.
                if (encode) {
                    valueOfVar = XSSEncoder.getInstance().encodeHTML(valueOfVar);
                }
                LOGGER.log(Level.FINE, "GV_REPLACE done for {0} at {1}", new Object[]{toReplace, String.valueOf(System.currentTimeMillis())});
                return valueOfVar;
            }

        }

        // A missing or inactive group, or an absent key, returns the original placeholder
        // unchanged.
        return toReplace;
    }

    public static DataObject getGVJoinDataObj() throws Exception {

        DataObject gvDataObj = (DataObject) CacheUtil.getFromCache("Global_Variables");
        if (gvDataObj == null) {

            String[] locCols = new String[]{"GROUPID"};
            // Because this is an inner join on GROUPID, a group with no variables is absent from
            // the result and cannot match.
            Join baseTableToRefTableJoin = new Join(Table.getTable("GlobalVariableGroup"), Table.getTable("GlobalVariable"), locCols, locCols, Join.INNER_JOIN);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("GlobalVariableGroup"));
            sq.addJoin(baseTableToRefTableJoin);
            sq.addSelectColumn(Column.getColumn("GlobalVariableGroup", "*"));
            sq.addSelectColumn(Column.getColumn("GlobalVariable", "*"));

            gvDataObj = DataAccessUtil.getInstance().get(sq);
            // Both table names are registered with the cached object, together with the
            // "Global_Variables" key.
            CacheUtil.addToCache("Global_Variables", gvDataObj, Arrays.asList("GlobalVariableGroup", "GlobalVariable"));
        }
        return gvDataObj;
    }
}
