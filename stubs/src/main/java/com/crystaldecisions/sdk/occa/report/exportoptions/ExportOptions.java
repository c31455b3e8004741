// Stand-in of the Crystal Reports Java runtime (stubs/): the format an export writes.
package com.crystaldecisions.sdk.occa.report.exportoptions;

public class ExportOptions {

    private ReportExportFormat exportFormatType;

    private Object formatOptions;

    public ReportExportFormat getExportFormatType() {
        return exportFormatType;
    }

    public void setExportFormatType(ReportExportFormat exportFormatType) {
        this.exportFormatType = exportFormatType;
    }

    /**
     * Export never reads this, unlike the runtime.
     */
    public void setFormatOptions(Object formatOptions) {
        this.formatOptions = formatOptions;
    }
}
