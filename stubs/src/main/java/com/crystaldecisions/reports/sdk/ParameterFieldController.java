// Stand-in of the Crystal Reports Java runtime (stubs/): sets parameter values of the main report (report name
// null) or of a subreport, refusing a value that doesn't fit the parameter's type.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.ParameterField;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public class ParameterFieldController {

    private final ReportClientDocument document;

    ParameterFieldController(ReportClientDocument document) {
        this.document = document;
    }

    public void setCurrentValue(String reportName, String name, Object value) throws ReportSDKException {
        ISubreportClientDocument report = reportName == null
                ? document : document.getSubreportController().getSubreport(reportName);
        for (ParameterField field : report.getDataDefController().getDataDefinition().getParameterFields()) {
            if (field.getName().equals(name)) {
                if (value != null && !field.getType().accepts(value)) {
                    throw new ReportSDKException(String.format("Value %s does not fit parameter %s of type %s",
                            value, name, field.getType().toVariantTypeString()));
                }
                field.setCurrentValue(value);
                return;
            }
        }
        throw new ReportSDKException("No parameter " + name);
    }
}
