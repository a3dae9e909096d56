/*
 * Writes a plain-text report of the schema differences returned by DBAnalyzerComparator.compare(),
 * one tab-separated row per difference giving its module, table, diff type, name, source and
 * destination. When the active database server is mssql, it also lists catalog triggers matched by
 * the name filter and builds a DISABLE TRIGGER statement for each in a second buffer. Both buffers
 * are written to the file only at the end, so the trigger list comes before the disable
 * statements. Exceptions are printed and logged, not rethrown.
 */
package calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.dbanalyzer.mickey.DBAnalyzerComparator;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAnalyzerUtil {

    private static Logger logger = Logger.getLogger(DBAnalyzerUtil.class.getName());

    private static DBAnalyzerUtil dbAnalyzerUtil = null;

    /**
     * Lazily creates one shared instance on the first call and returns that same object on later
     * calls.
     */
    public static DBAnalyzerUtil getInstance() {
        if (dbAnalyzerUtil == null) {
            dbAnalyzerUtil = new DBAnalyzerUtil();
        }
        return dbAnalyzerUtil;
    }

    public static void generateDBAnalyzerDiff() {
        try {
            StringBuilder str = new StringBuilder();
            StringBuilder queryStr = new StringBuilder();
            // The root directory is joined to "logs" with no separator, so it must already end
            // with one. Opening the writer overwrites any earlier report before the comparison
            // runs.
            File file = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "DBAnalyzerDiff.txt");
            FileWriter fw = new FileWriter(file);
            str.append("DBAnalyzer Diff:\n");
            str.append("Module"+"\t\t"+"TableName"+"\t\t"+"DiffType"+"\t\t"+"Name"+"\t\t"+"Source"+"\t\t"+"Destination"+"\n");
            List<SchemaDiff> diffList = DBAnalyzerComparator.compare();
            for (Integer i = 0; i<diffList.size(); i++) {
                str.append(diffList.get(i).getModule()+"\t\t"+diffList.get(i).getTable()+"\t\t"+diffList.get(i).getDiffType()+"\t\t"+diffList.get(i).getName()+"\t\t"+diffList.get(i).getSource()+"\t\t"+diffList.get(i).getDestination()+"\n");
            }
            // On any other server only the diff section is written, and queryStr stays empty.
            if (ConnectionUtil.getActiveDBServer().equalsIgnoreCase("mssql")) {
                Connection conn = null;
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                try {
                    conn = RelationalAPI.getInstance().getConnection();
                    // Triggers whose names lack the "_Trigger" suffix are reported as extra
                    String query = "SELECT t.name AS TriggerName,o.name AS TableName FROM sys.triggers t JOIN sys.objects o ON t.parent_id = o.object_id JOIN  sys.schemas s ON o.schema_id = s.schema_id where t.name not like '%_Trigger';";
                    pstmt = conn.prepareStatement(query);
                    rs = pstmt.executeQuery();
                    str.append("\n\n\nExtra triggers in the application:\n");
                    // Statements go to a separate buffer so they all follow the complete trigger
                    // list in the output.
                    queryStr.append("\n\n\nQueries to disable the triggers:\n");
                    while (rs.next()) {
                        str.append("{Trigger Name :" + rs.getString(1) +",Table Name : "+  rs.getString(2) +"}\n");
                        queryStr.append("DISABLE TRIGGER " +rs.getString(1) +" ON "+ rs.getString(2) +";\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Issue occurred in generateDBAnalyzerDiff() in Extra triggers");
                } finally {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    if(rs != null){
                        rs.close();
                    }
                }
            }
            // Nothing reaches the file until both sections are complete.
            fw.write(new String(str));
            fw.write(new String(queryStr));
            if (fw != null) {
                fw.flush();
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Issue occurred in generateDBAnalyzerDiff()");
        }
    }
}
