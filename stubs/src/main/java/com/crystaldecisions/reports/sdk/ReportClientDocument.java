// Stand-in of the Crystal Reports Java runtime (stubs/): opens the plain text definition that stands in for a
// .rpt file (keys: tables, parameters as name:TYPE, subreports, and <subreport>.tables, <subreport>.parameters).
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ReportClientDocument extends ISubreportClientDocument {

    private SubreportController subreportController;

    private boolean open;

    /**
     * The options argument is ignored in this stub, while the runtime reads it as flags for how to
     * open the report.
     */
    public void open(String path, int options) throws ReportSDKException {
        Properties definition = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(path))) {
            definition.load(reader);
        } catch (IOException e) {
            throw new ReportSDKException("Could not open report " + path, e);
        }
        define(definition, "", this);
        subreportController = new SubreportController();
        for (String name : list(definition, "subreports")) {
            ISubreportClientDocument subreport = new ISubreportClientDocument();
            subreport.define(definition, name + ".", this);
            subreportController.subreports.put(name, subreport);
        }
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public SubreportController getSubreportController() {
        return subreportController;
    }

    public PrintOutputController getPrintOutputController() {
        return new PrintOutputController(this);
    }
}
