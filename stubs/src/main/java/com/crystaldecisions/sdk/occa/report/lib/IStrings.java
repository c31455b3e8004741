// Stand-in of the Crystal Reports Java runtime (stubs/): a list of names.
package com.crystaldecisions.sdk.occa.report.lib;

import java.util.ArrayList;
import java.util.Collection;

public class IStrings extends ArrayList<String> {

    public IStrings(Collection<String> strings) {
        super(strings);
    }

    public String getString(int index) {
        return get(index);
    }
}
