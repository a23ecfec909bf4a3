/*
 * Data access for adding a client and finding one by server id.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.Client;

public interface IClientDAO {

    boolean addClient(Client client) throws Exception;

    Client getClientByServerId(long serverId);
}
