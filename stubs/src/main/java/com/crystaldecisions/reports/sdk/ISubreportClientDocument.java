// Stand-in of the Crystal Reports Java runtime (stubs/): one report's tables and parameters, read from the
// plain text definition (java.util.Properties) that stands in for the .rpt file.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.FieldValueType;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.data.ParameterField;
import com.crystaldecisions.sdk.occa.report.data.Tables;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ISubreportClientDocument {

    private DatabaseController databaseController;

    private DataDefController dataDefController;

    void define(Properties definition, String prefix, ReportClientDocument document) {
        Tables tables = new Tables();
        for (String alias : list(definition, prefix + "tables")) {
            tables.add(new Tables.Table(alias));
        }
        Fields fields = new Fields();
        for (String parameter : list(definition, prefix + "parameters")) {
            String[] nameAndType = parameter.split(":");
            fields.add(new ParameterField(nameAndType[0].trim(), FieldValueType.valueOf(nameAndType[1].trim())));
        }
        databaseController = new DatabaseController(tables);
        dataDefController = new DataDefController(fields, document);
    }

    static List<String> list(Properties definition, String key) {
        return Arrays.stream(definition.getProperty(key, "").split(","))
                .map(String::trim).filter(item -> !item.isEmpty()).toList();
    }

    public DatabaseController getDatabaseController() {
        return databaseController;
    }

    public DataDefController getDataDefController() {
        return dataDefController;
    }
}
