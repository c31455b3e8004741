// Stand-in of the Crystal Reports Java runtime (stubs/): the subreports of an open report, by name.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.lib.IStrings;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.util.LinkedHashMap;
import java.util.Map;

public class SubreportController {

    final Map<String, ISubreportClientDocument> subreports = new LinkedHashMap<>();

    public IStrings getSubreportNames() {
        return new IStrings(subreports.keySet());
    }

    public ISubreportClientDocument getSubreport(String name) throws ReportSDKException {
        ISubreportClientDocument subreport = subreports.get(name);
        if (subreport == null) {
            throw new ReportSDKException("No subreport " + name);
        }
        return subreport;
    }
}
