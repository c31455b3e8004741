// Stand-in of the Crystal Reports Java runtime (stubs/): CSV options; the defaults only (comma, double quotes).
package com.crystaldecisions.sdk.occa.report.exportoptions;

public class CharacterSeparatedValuesExportFormatOptions {
}
