/*
 * Holds the record list a loader hands back to its caller; the list is null when loading threw, so
 * readers must check.
 */
package com.briderix.akerswellness.model.loaders;

import com.briderix.akerswellness.model.Record;

import java.util.List;

/**
 * The loader results returned from OxiRecordLoader and KetoRecordLoader
 */
public class RecordLoaderResult {

    private List<? extends Record> mResult;

    public List<? extends Record> getResult() {
        return mResult;
    }

    public void setResult(List<? extends Record> result) {
        this.mResult = result;
    }
}
