// Stand-in of the Crystal Reports Java runtime (stubs/): binds a report's tables to records or to a ResultSet,
// copying their rows at once.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Tables;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DatabaseController {

    private final Database database;

    DatabaseController(Tables tables) {
        database = new Database(tables);
    }

    public Database getDatabase() {
        return database;
    }

    public void setDataSource(Collection<?> records, Class<?> type, String alias, String subreportName)
            throws ReportSDKException {
        try {
            List<PropertyDescriptor> properties = Arrays.stream(
                            Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors())
                    .filter(property -> property.getReadMethod() != null).toList();
            List<List<Object>> rows = new ArrayList<>();
            for (Object record : records) {
                List<Object> row = new ArrayList<>();
                for (PropertyDescriptor property : properties) {
                    row.add(property.getReadMethod().invoke(record));
                }
                rows.add(row);
            }
            table(alias).bind(properties.stream().map(PropertyDescriptor::getName).toList(), rows);
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new ReportSDKException("Could not read the records of table " + alias, e);
        }
    }

    public void setDataSource(ResultSet resultSet, String alias, String subreportName) throws ReportSDKException {
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int column = 1; column <= metaData.getColumnCount(); column++) {
                columns.add(metaData.getColumnLabel(column));
            }
            List<List<Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                for (int column = 1; column <= columns.size(); column++) {
                    row.add(resultSet.getObject(column));
                }
                rows.add(row);
            }
            table(alias).bind(columns, rows);
        } catch (SQLException e) {
            throw new ReportSDKException("Could not read the ResultSet of table " + alias, e);
        }
    }

    private Tables.Table table(String alias) throws ReportSDKException {
        for (Tables.Table table : database.getTables()) {
            if (table.getAlias().equals(alias)) {
                return table;
            }
        }
        throw new ReportSDKException("No table " + alias);
    }

    public static class Database {

        private final Tables tables;

        Database(Tables tables) {
            this.tables = tables;
        }

        public Tables getTables() {
            return tables;
        }
    }
}
