// Stand-in for the host platform's entity type: an ORM over the table that the entity map names, and
// over the tables of its entries, by these conventions. Header key FID; entry rows FENTRYID + FID;
// sub-entry rows FDETAILID + FENTRYID; multi-basedata rows FPKID + the parent's key + FBASEDATAID
// (property fbasedataid); FSEQ orders rows; column F<field> is property <field>; a BIGINT field is a
// base-data reference, a DynamicObject holding id.
package kd.bos.entity;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class MainEntityType {

    private static final List<String> KEYS = Arrays.asList("FPKID", "FDETAILID", "FENTRYID", "FID");
    private static final DBRoute ROUTE = DBRoute.of("taxc");

    private final String table;
    private final String key;
    private final boolean sequenced;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Set<String> references = new HashSet<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    MainEntityType(String path, String table, String parentKey, Properties tables) {
        this.table = table;
        Map<String, Integer> columns = DB.query(ROUTE, "select * from " + table + " where 1 = 0", null, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            Map<String, Integer> types = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                types.put(meta.getColumnLabel(i).toUpperCase(), meta.getColumnType(i));
            }
            return types;
        });
        key = KEYS.stream().filter(columns::containsKey).findFirst().orElse("FID");
        sequenced = columns.containsKey("FSEQ");
        columns.forEach((column, type) -> {
            if (!column.equals(key) && !column.equals(parentKey) && !column.equals("FSEQ")) {
                String property = "FBASEDATAID".equals(column) ? "fbasedataid" : column.substring(1).toLowerCase();
                fields.put(property, column);
                if (type == Types.BIGINT) {
                    references.add(property);
                }
            }
        });
        for (String name : tables.stringPropertyNames()) {
            String entry = name.startsWith(path + ".") ? name.substring(path.length() + 1) : "";
            if (!entry.isEmpty() && !entry.contains(".")) {
                entries.put(entry, new MainEntityType(name, tables.getProperty(name), key, tables));
            }
        }
    }

    public Map<String, String> getAllFields() {
        return fields;
    }

    /**
     * Each filter is applied only as an equality test, and all filters are joined with and. The
     * platform's load honours each filter's compare operator.
     */
    public DynamicObject[] load(QFilter[] filters) {
        StringBuilder sql = new StringBuilder("select * from " + table);
        List<Object> params = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(fields.get(filters[i].getProperty())).append(" = ?");
            params.add(filters[i].getValue());
        }
        return read(sql.toString(), params.toArray()).toArray(new DynamicObject[0]);
    }

    private List<DynamicObject> read(String sql, Object[] params) {
        List<DynamicObject> objects = DB.query(ROUTE, sql, params, resultSet -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (resultSet.next()) {
                DynamicObject object = new DynamicObject(this);
                object.set("id", resultSet.getObject(key));
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    Object value = resultSet.getObject(field.getValue());
                    if (value != null && references.contains(field.getKey())) {
                        // A reference here holds only its id and has no entity type. The platform
                        // fills a base-data reference with its loaded properties.
                        DynamicObject reference = new DynamicObject(null);
                        reference.set("id", value);
                        value = reference;
                    }
                    object.set(field.getKey(), value);
                }
                rows.add(object);
            }
            return rows;
        });
        for (DynamicObject object : objects) {
            entries.forEach((name, entry) -> {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                rows.addAll(entry.read("select * from " + entry.table + " where " + key + " = ?"
                        + (entry.sequenced ? " order by FSEQ" : ""), new Object[]{object.get("id")}));
                object.set(name, rows);
            });
        }
        return objects;
    }

    /**
     * Only update statements are issued, so an entry row with no matching row in its table changes
     * nothing. The platform's save also writes new entry rows.
     */
    public void save(DynamicObject object) {
        if (!fields.isEmpty()) {
            StringJoiner columns = new StringJoiner(", ");
            List<Object> params = new ArrayList<>();
            fields.forEach((property, column) -> {
                Object value = object.get(property);
                columns.add(column + " = ?");
                params.add(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            });
            params.add(object.get("id"));
            DB.execute(ROUTE, "update " + table + " set " + columns + " where " + key + " = ?", params.toArray());
        }
        entries.forEach((name, entry) -> object.getDynamicObjectCollection(name).forEach(entry::save));
    }
}
