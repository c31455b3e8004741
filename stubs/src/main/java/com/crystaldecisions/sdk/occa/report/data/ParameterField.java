// Stand-in of the Crystal Reports Java runtime (stubs/): a report parameter, its type and its current value.
package com.crystaldecisions.sdk.occa.report.data;

public class ParameterField {

    private final String name;

    private final FieldValueType type;

    private Object currentValue;

    public ParameterField(String name, FieldValueType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FieldValueType getType() {
        return type;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
