// Stand-in of the Crystal Reports Java runtime (stubs/): what the runtime throws.
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKException extends Exception {

    public ReportSDKException(String message) {
        super(message);
    }

    public ReportSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
