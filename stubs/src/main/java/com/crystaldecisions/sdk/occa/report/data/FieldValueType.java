// Stand-in of the Crystal Reports Java runtime (stubs/): a parameter's value type and the Java values it takes.
package com.crystaldecisions.sdk.occa.report.data;

import java.math.BigDecimal;
import java.util.Date;

public enum FieldValueType {
    STRING(String.class),
    NUMBER(BigDecimal.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class),
    DATE_TIME(Date.class);

    private final Class<?> valueClass;

    FieldValueType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public boolean accepts(Object value) {
        return valueClass.isInstance(value);
    }

    public String toVariantTypeString() {
        return name();
    }
}
