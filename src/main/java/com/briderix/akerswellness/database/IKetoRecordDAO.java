/*
 * Adds Keto queries by client id to the shared record operations: the latest record, all records,
 * whether any exist, and deleting every local record.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.KetoRecord;

import java.util.List;

public interface IKetoRecordDAO extends IRecordDAO {

    KetoRecord getLastKetoRecord(long clientId) throws Exception;

    List<KetoRecord> getClientKetoRecords(long clientId) throws Exception;

    boolean hasClientKetoRecords(long clientId);

    void deleteAllLocalRecords() throws Exception;
}
