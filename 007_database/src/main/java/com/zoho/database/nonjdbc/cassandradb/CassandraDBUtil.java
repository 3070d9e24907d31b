/*
 * Does the Cassandra work for CassandraConnection: it builds a driver session from the
 * connection's settings, runs CQL text, lists the tables of the keyspace, counts rows and derives
 * a map from columns to types. Methods that take a connection read its session field, so that
 * session must already be open.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;
import com.zoho.database.nonjdbc.ZNoSqlUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CassandraDBUtil extends ZNoSqlUtil {

    protected static CassandraDBUtil getInstance() {
        return new CassandraDBUtil();
    }

    /**
     * Builds and connects a new session on each call, bound to the connection's keyspace and local
     * datacenter, with a single contact point and the connection's credentials.
     */
    protected CqlSession getConnection(CassandraConnection cassandraConnection) {
        return CqlSession.builder()
                .withLocalDatacenter(cassandraConnection.datacenter)
                .addContactPoint(new InetSocketAddress(cassandraConnection.host, cassandraConnection.port))
                .withKeyspace(cassandraConnection.keyspace)
                .withAuthCredentials(cassandraConnection.username, cassandraConnection.password)
                .build();
    }

    /**
     * The query must be a CassandraSQLQuery; any other ZNoSqlQuery makes the cast throw a
     * ClassCastException.
     */
    protected CassandraResultSet executeQuery(CqlSession session, ZNoSqlQuery query) {
        return new CassandraResultSet(session.execute(((CassandraSQLQuery) query).getQuery()));
    }

    /**
     * Looks up the connection's keyspace in the session's schema metadata and collects each table
     * identifier in string form.
     */
    protected List<String> getTableList(CassandraConnection cassandraConnection) {
        List<String> tables = new ArrayList<String>();
        Map<CqlIdentifier, TableMetadata> tableMeta = cassandraConnection.cqlSession
                .getMetadata()
                .getKeyspace(cassandraConnection.keyspace).orElse(null)
                .getTables();

        tableMeta.forEach((tableName, tableMetaData) -> {
            tables.add(tableName.toString());
        });
        return tables;
    }

    /**
     * Counts by running the query and loading every returned row into a list, so a query that
     * yields 3 rows gives 3.
     */
    protected int getRowCount(CassandraConnection cassandraConnection, String query) {
        return cassandraConnection.cqlSession.execute(query).all().size();
    }

    /**
     * For example, one row with a text column name = "a" and a null column age gives
     * {"name":"String","ISCASSANDRATABLEMETA":true}.
     */
    protected JSONObject getTableMeta(CassandraConnection cassandraConnection, ZNoSqlQuery query) {

        try {

            JSONObject jsonObject = new JSONObject();
            // The null database and table names do no harm, because
            // CassandraConnection.executeQuery uses only its session and the query.
            ZNoSqlResultSet result = cassandraConnection.executeQuery(null,null,query);

            while (result.hasNext()) {
                Row row = (Row) result.next();

                row.getColumnDefinitions().forEach(colDefinition -> {
                    String column = colDefinition.getName().toString();

                    Object value = row.getObject(colDefinition.getName());

                    // A later row overwrites an earlier entry for the same column, and a column
                    // that is null in every row gets no entry.
                    if (value != null) {

                        Class<?> valueType = value.getClass();
                        String className = valueType.getSimpleName();

                        try {
                            jsonObject.put(column, className);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }
                });
            }

            // Added after the column entries, so a column with this exact name would be replaced
            // by the marker.
            jsonObject.put("ISCASSANDRATABLEMETA", true);

            return jsonObject;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
