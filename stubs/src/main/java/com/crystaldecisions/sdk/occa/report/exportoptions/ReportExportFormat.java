// Stand-in of the Crystal Reports Java runtime (stubs/): the export formats the project uses.
package com.crystaldecisions.sdk.occa.report.exportoptions;

public enum ReportExportFormat {
    PDF,
    characterSeparatedValues
}
