/*
 * Maps one row of the variable table, where name is the id column, so there is at most one row per
 * name and value is the only part that changes. ORMLite builds rows through the empty constructor
 * when reading.
 */
package com.cyrara.baseradio.models;

/**
 * ORMLite table "variable": one named value per row, keyed by name.
 */
@com.j256.ormlite.table.DatabaseTable(tableName = "variable")
public class Variable {

    @com.j256.ormlite.field.DatabaseField(id = true)
    private String name;
    @com.j256.ormlite.field.DatabaseField
    private String value;

    public Variable() {
    }

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
