/*
 * Adds to the taxc route helpers a query that returns rows as column-keyed maps, an update that
 * returns its affected row count, and new long ids from the platform IDService.
 */
package kd.taxc.tctrc.common.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.id.IDService;

/**
 * TCTRC数据库访问工具
 */
public class DBUtils extends kd.taxc.bdtaxr.common.util.db.DBUtils {

    /**
     * 查询，每行一个Map，键为数据库给出的列名
     */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        // The handler reads the whole result set inside the DB call, so the returned list is
        // already complete.
        return DB.query(TAXC, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                // LinkedHashMap keeps the select-list order; two columns with the same label leave
                // only the later value.
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // JDBC columns are numbered from 1; the label is the alias where the SQL gives
                    // one, otherwise the column name.
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static int execute(String sql, Object... params) {
        // Returns the number of rows the statement changed.
        return DB.execute(TAXC, sql, params);
    }

    /**
     * 生成表的新主键
     */
    public static Long getLongId(String tableName) {
        return IDService.get().genLongId();
    }
}
