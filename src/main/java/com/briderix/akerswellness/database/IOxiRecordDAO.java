/*
 * Adds Oxi queries by client id to the shared record operations: the latest record, all records,
 * whether any exist, and deleting every local record.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.OxiRecord;

import java.util.List;

public interface IOxiRecordDAO extends IRecordDAO {

    OxiRecord getLastOxiRecord(long clientId) throws Exception;

    List<OxiRecord> getClientOxiRecords(long clientId) throws Exception;

    boolean hasClientOxiRecords(long clientId);

    void deleteAllLocalRecords() throws Exception;
}
