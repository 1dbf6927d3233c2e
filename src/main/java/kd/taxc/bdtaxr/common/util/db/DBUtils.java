/*
 * Sends queries and batch updates to the database of the taxc route, so callers pass only the algo
 * key, SQL and parameters.
 */
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 税务云数据库访问工具
 */
public class DBUtils {

    /**
     * Protected so the tctrc subclass reuses the same route.
     */
    protected static final DBRoute TAXC = DBRoute.of("taxc");

    public static DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, TAXC, sql, params);
    }

    public static void executeBatch(String sql, List<Object[]> paramsList) {
        DB.executeBatch(TAXC, sql, paramsList);
    }
}
