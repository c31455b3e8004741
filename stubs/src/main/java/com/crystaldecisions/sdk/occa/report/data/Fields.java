// Stand-in of the Crystal Reports Java runtime (stubs/): a report's parameter fields.
package com.crystaldecisions.sdk.occa.report.data;

import java.util.ArrayList;

public class Fields extends ArrayList<ParameterField> {
}
