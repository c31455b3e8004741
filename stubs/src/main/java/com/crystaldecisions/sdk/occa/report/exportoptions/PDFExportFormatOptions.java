// Stand-in of the Crystal Reports Java runtime (stubs/): PDF options; the defaults only.
package com.crystaldecisions.sdk.occa.report.exportoptions;

public class PDFExportFormatOptions {
}
