// Stand-in for the host platform's entity metadata: an entity is known when the entity-to-table map
// entity-tables.properties names it.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        Properties tables = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-tables.properties")) {
            tables.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String table = tables.getProperty(entityName);
        if (table == null) {
            throw new IllegalArgumentException("Entity " + entityName + " does not exist");
        }
        return new MainEntityType(entityName, table, null, tables);
    }
}
