package com.briderix.akerswellness.model;

/**
 * Implemented by the model objects that can be loaded and saved.
 */
public interface IAkersObject {

    /**
     * Every model class implements these; in the shown classes both are empty, and save returns
     * false.
     */
    void load();

    boolean save();
}
