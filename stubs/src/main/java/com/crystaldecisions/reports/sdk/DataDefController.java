// Stand-in of the Crystal Reports Java runtime (stubs/): a report's parameter fields.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Fields;

public class DataDefController {

    private final DataDefinition dataDefinition;

    private final ReportClientDocument document;

    DataDefController(Fields parameterFields, ReportClientDocument document) {
        this.dataDefinition = new DataDefinition(parameterFields);
        this.document = document;
    }

    public DataDefinition getDataDefinition() {
        return dataDefinition;
    }

    public ParameterFieldController getParameterFieldController() {
        return new ParameterFieldController(document);
    }

    public static class DataDefinition {

        private final Fields parameterFields;

        DataDefinition(Fields parameterFields) {
            this.parameterFields = parameterFields;
        }

        public Fields getParameterFields() {
            return parameterFields;
        }
    }
}
