/*
 * Access to the temporary data store: add an entry, read the next entry or all of them, remove one
 * by local id, clear everything, and check whether any are pending.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.TempDataEntry;

import java.util.List;

public interface ITempDataDAO {

    boolean addTempDataEntry(TempDataEntry entry) throws Exception;

    TempDataEntry getNextTempDataEntry() throws Exception;

    List<TempDataEntry> getAllTempDataEntries() throws Exception;

    boolean removeTempDataEntryByLocalId(long localId) throws Exception;

    void clearTempData() throws Exception;

    boolean isTempDataPending() throws Exception;
}
