// Stand-in of the Crystal Reports Java runtime (stubs/): a report's tables, each with the rows bound to it.
package com.crystaldecisions.sdk.occa.report.data;

import java.util.ArrayList;
import java.util.List;

public class Tables extends ArrayList<Tables.Table> {

    public Table getTable(int index) {
        return get(index);
    }

    public static class Table {

        private final String alias;

        private List<String> columns;

        private List<List<Object>> rows;

        public Table(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public List<String> getColumns() {
            return columns;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        public void bind(List<String> columns, List<List<Object>> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }
}
