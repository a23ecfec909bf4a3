/*
 * Operations shared by both record DAOs: lookup by row key, updating a record or its row key by
 * local id, and recording a client's last synced row key through an IClientDAO.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.Record;

public interface IRecordDAO {

    Record getRecordFromServerId(String rowKey);

    boolean updateLocalRecord(Record record) throws Exception;

    boolean updateRecordRowKeyByLocalId(long recordId, String newRowKey) throws Exception;

    boolean updateClientLatestRowKeySyncedById(IClientDAO clientDAO, long clientId, String newRowKey) throws Exception;

}
