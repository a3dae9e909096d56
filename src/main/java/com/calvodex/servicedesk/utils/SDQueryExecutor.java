/*
 * Runs SQL for callers by borrowing a connection from RelationalAPI, executing a Query object or
 * SQL string, and passing the resulting DataSet or ResultSet to a caller-supplied transformer
 * whose return value becomes the method's result. Each method closes the resources it opened in a
 * finally block through close, so a transformer must read everything it needs before transform
 * returns. One overload caches transformed results keyed by SQL text and transformer class and
 * hands out clones. The timeout overloads temporarily widen the connection's network timeout so
 * that it does not cut off a long query first.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.servicedesk.reports.utils.QueryAPITransformer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDQueryExecutor {

    private static final RelationalAPI REL_API = RelationalAPI.getInstance();
    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    protected SDQueryExecutor() {
        // Empty constructor for classes extending to be able to instantiate with new() operator
    }

    /**
     * Converts an open DataSet into the caller's result type; the DataSet is closed right after
     * transform returns, so the result must not depend on it staying open.
     */
    public interface SDDataSetTransformer<T> {
        public T transform(DataSet dataSet) throws SQLException;

    }

    public static <T> T execQuery(Query query, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeQuery(query, conn);
            return transformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }
    /**
     * Looks up the cache with the rendered SQL plus the transformer class name as key, so the same
     * query read by two transformer types is cached twice. A hit and a newly cached result are
     * both returned as clones, so callers cannot change the stored copy; with cacheRequired false
     * a miss runs the query and returns the result uncached and uncloned.
     */
    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer, boolean cacheRequired) throws Exception {
        CacheRepository cacheRepo = CacheManager.getCacheRepository();
        String queryString = RelationalAPI.getInstance().getSelectSQL(query);
        String cacheKey = queryString + transformer.getClass().getName();
        T t = (T)cacheRepo.getFromCache(cacheKey);

        if(t != null){
            return clone(t);
        }

        t = execQuery(query, transformer);
        if(cacheRequired){
            ArrayList<String> tableList = getTableList(queryString);
            // The entry is registered with the table names taken from the SQL's FROM clause, so
            // the repository can tie it to those tables.
            cacheRepo.addToCache(cacheKey, t, tableList);
            return clone(t);
        } 

        return t;
        
    }

    /**
     * Calls the result's public no-argument clone method reflectively because T has no bound; a
     * result type without one makes the cached path fail with NoSuchMethodException.
     */
    private static <T> T clone(T t) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException  {
        Method cloneMethod = t.getClass().getMethod("clone");
        T cloned = (T) cloneMethod.invoke(t);
        return cloned;
    }

    /**
     * Parses the SELECT with SwisSQL and keeps only FROM items that are plain tables with a String
     * name, stripping double quotes, so "\"WorkOrder\"" becomes WorkOrder; other FROM items are
     * skipped.
     */
    private static ArrayList<String> getTableList(String selectQuery) throws ConvertException, ParseException {
        SelectQueryStatement queryStatement = (SelectQueryStatement) new SwisSQLAPI(selectQuery).parse();
        Vector<?> tableList = queryStatement.getFromClause().getFromItemList();
        ArrayList<String> tables = new ArrayList<>();
        for (Object tableObject : tableList) {
            if (tableObject instanceof FromTable) {
                FromTable fromTable = (FromTable) tableObject;
                Object tableNameObject = fromTable.getTableName();
                if (tableNameObject instanceof String) {
                    String tableName = (String) tableNameObject;
                    tables.add(tableName.replace("\"", ""));
                }
            }
        }
        return tables;
    }

    public static <T> T execQuery(String queryString, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        DataSet ds = null;
        try {
            // Transformers of type QueryAPITransformer run on the report read-only user
            // connection; all others use a connection from RelationalAPI.
            if(transformer instanceof QueryAPITransformer){
                try {
                    conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                } catch (Exception exception) {
                    logger.log(Level.INFO, "Exception while fetching read only user connection ::" + exception);
                    // This is rethrown as QueryConstructionException, but the outer catch below
                    // logs it and rethrows it wrapped in RuntimeException like any other error.
                    throw new QueryConstructionException(exception.getMessage());
                }
            } else{
                conn = REL_API.getConnection();
            }
            ds = REL_API.executeQuery(queryString, conn);
            return transformer.transform(ds);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
            throw new RuntimeException(e);
        } finally {
            close(conn, ds, null, null);
        }
    }

    /**
     * queryTimeout is in seconds while the network timeout is in milliseconds; a zero or negative
     * value sets no statement timeout.
     */
    public static int execUpdate(String query, int queryTimeout) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        int originalNetworkTimeout = -1;
        try {
            conn = REL_API.getConnection();

            originalNetworkTimeout = conn.getNetworkTimeout();
            // A network timeout of 0 means no limit and is left alone; otherwise, when the query
            // may outlast it, it is raised to the query timeout plus 60 seconds. For example,
            // 30000 ms against a 60-second query timeout gives 60000 >= 30000, so the network
            // timeout becomes 120000 ms.
            if (originalNetworkTimeout != 0 && queryTimeout * 1000 >= originalNetworkTimeout) {
                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, queryTimeout});
                conn.setNetworkTimeout(null, (queryTimeout + 60) * 1000);
                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", new Object[]{(queryTimeout + 60) * 1000});
            }

            stmt = conn.createStatement();
            if (queryTimeout > 0) {
                stmt.setQueryTimeout(queryTimeout);
            }
            return stmt.executeUpdate(query);
        } finally {
            try {
                // originalNetworkTimeout is still -1 when getConnection failed, which
                // short-circuits the check so the null connection is not touched; otherwise a
                // raised timeout is restored before the connection is closed.
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(null, originalNetworkTimeout);
                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", new Object[]{originalNetworkTimeout});
                }
            }catch(Exception e){
                logger.log(Level.INFO, e.getMessage(), e);
            }
            close(conn, null, stmt, null);
        }
    }

    /**
     * Passing -1 sets no statement timeout and, with any positive network timeout, never triggers
     * the raise, since -1000 is below it.
     */
    public static int execUpdate(String query) throws SQLException {
        return execUpdate(query, -1);
    }

    /**
     * Same flow as the Query execQuery, but routed through RelationalAPI.executeReadOnlyQuery on a
     * regular connection.
     */
    public static <T> T execReadOnlyQuery(String sql, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeReadOnlyQuery(sql, conn);
            return transformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    public static <T> T execReadOnlyQuery(Query sql, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeReadOnlyQuery(sql, conn);
            return transformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    /**
     * Each resource is closed in its own try, so one failing close is logged and does not stop the
     * rest; null arguments are skipped, letting each caller pass only what it opened.
     */
    private static void close(Connection conn, DataSet ds, Statement stmt, ResultSet rs) {
        if (ds != null) { try{ds.close();} catch(Exception e){logger.log(Level.INFO, e.getMessage(), e);} }
        if (stmt != null) { try{stmt.close();} catch(Exception e){logger.log(Level.INFO, e.getMessage(), e);} }
        if (conn != null) { try{conn.close();} catch(Exception e){logger.log(Level.INFO, e.getMessage(), e);} }
        if (rs != null) { try{rs.close();} catch(Exception e){logger.log(Level.INFO, e.getMessage(), e);} }
    }

    public interface ResultSetTransformer<T> {
        public T transform(ResultSet resultSet) throws SQLException;
    }

    /**
     * Renders the Query to SQL and runs it on a plain Statement, giving the transformer the raw
     * JDBC ResultSet instead of a DataSet.
     */
    public static <T> T execQuery(Query query, ResultSetTransformer<T> transformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            conn = REL_API.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query));
            return transformer.transform(rs);
        } finally {
            close(conn, null, stmt, rs);
        }
    }

    public static <T> T execQuery (Query query, SDDataSetTransformer<T> transformer, Object ... values) throws SQLException, QueryConstructionException {

        PreparedStatement pstmt = null;
        Connection conn = null;
        DataSet ds = null;

        try {
            conn = REL_API.getConnection();
            String modQuery = RelationalAPI.getInstance().getSelectSQL(query);
            pstmt = conn.prepareStatement(modQuery);
            // Values fill the placeholders in order, with values[0] binding parameter 1; the count
            // must match the placeholders in the rendered SQL.
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            ds = REL_API.executeQuery(pstmt, query);
            return transformer.transform(ds);
        } finally {
            close(conn, ds, pstmt, null);
        }
    }

    /**
     * Binds values like the varargs execQuery and returns the rows as a WritableDataObject; the
     * cast is needed because the shared transformer implements the raw interface.
     */
    public static WritableDataObject execQueryDO(Query query, Object ... values) throws SQLException, QueryConstructionException {
        WritableDataObject wDO = (WritableDataObject) execQuery(query, SDDataObjectTransformer.getInstance(), values);
        return wDO;
    }

    /**
     * Holds no state, so one shared instance serves all callers; DataAccessException from building
     * the WritableDataObject is wrapped in RuntimeException because transform may only throw
     * SQLException.
     */
    public static class SDDataObjectTransformer implements SDDataSetTransformer {

        private static SDDataObjectTransformer sdDataObjectTransformer = new SDDataObjectTransformer();

        private SDDataObjectTransformer() {
        }

        public static SDDataObjectTransformer getInstance() {
            return sdDataObjectTransformer;
        }

        @Override
        public WritableDataObject transform(DataSet ds) throws SQLException {
            try {
                WritableDataObject wDO = new WritableDataObject(ds);
                return wDO;
            } catch (DataAccessException de) {
                throw new RuntimeException(de);
            }
        }
    }

    /**
     * Runs the string through the database adapter on a statement with the query timeout, then
     * wraps the adapter result and the statement in a DataSet for the transformer; network
     * timeouts are raised and restored as in execUpdate.
     */
    public static <T> T execQuery(String queryString, SDDataSetTransformer<T> transformer, int queryTimeout) throws SQLException, QueryConstructionException {
        Connection conn = null;
        Statement stmt = null;
        int originalNetworkTimeout = -1;
        DataSet ds = null;
        ResultSetAdapter rs = null;
        try {
            conn = REL_API.getConnection();

            originalNetworkTimeout = conn.getNetworkTimeout();
            if (originalNetworkTimeout != 0 && queryTimeout * 1000 >= originalNetworkTimeout) {
                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, queryTimeout});
                conn.setNetworkTimeout(null, (queryTimeout + 60) * 1000);
                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", new Object[]{(queryTimeout + 60) * 1000});
            }

            stmt = conn.createStatement();
            if (queryTimeout > 0) {
                stmt.setQueryTimeout(queryTimeout);
            }
            DBAdapter dbAdapter = REL_API.getDBAdapter();
            rs = dbAdapter.executeQuery(stmt, queryString);
            ds = new DataSet(rs, stmt);

            return transformer.transform(ds);
        } finally {
            try {
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(null, originalNetworkTimeout);
                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", new Object[]{originalNetworkTimeout});
                }
            }catch(Exception e){
                logger.log(Level.INFO, e.getMessage(), e);
            }
            close(conn, ds, stmt, rs);
        }
    }

    /**
     * Like the adapter-based overload, but executes directly on the JDBC Statement and hands the
     * transformer the raw ResultSet, with the same network-timeout raise and restore.
     */
    public static <T> T execQuery(String queryString, ResultSetTransformer<T> transformer, int queryTimeout) throws SQLException, QueryConstructionException {

        Connection conn = null;
        Statement stmt = null;
        int originalNetworkTimeout = -1;
        ResultSet rs = null;

        try {
            conn = REL_API.getConnection();
            originalNetworkTimeout = conn.getNetworkTimeout();
            if (originalNetworkTimeout != 0 && queryTimeout * 1000 >= originalNetworkTimeout) {
                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, queryTimeout});
                conn.setNetworkTimeout(null, (queryTimeout + 60) * 1000);
                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", new Object[]{(queryTimeout + 60) * 1000});
            }

            stmt = conn.createStatement();
            if (queryTimeout > 0) {
                stmt.setQueryTimeout(queryTimeout);
            }
            rs = stmt.executeQuery(queryString);

            return transformer.transform(rs);

        } finally {
            try {
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(null, originalNetworkTimeout);
                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", new Object[]{originalNetworkTimeout});
                }
            }catch(Exception e){
                logger.log(Level.INFO, e.getMessage(), e);
            }
            close(conn, null, stmt, rs);
        }
    }
}
