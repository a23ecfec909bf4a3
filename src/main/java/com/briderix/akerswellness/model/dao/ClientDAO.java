package com.briderix.akerswellness.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briderix.akerswellness.database.DatabaseContract;
import com.briderix.akerswellness.database.DatabaseHelper;
import com.briderix.akerswellness.database.IClientDAO;
import com.briderix.akerswellness.model.Client;
import com.briderix.akerswellness.model.UserAccount;

/**
 * Contains the data access methods for the Clients table within the application sqlite database.
 */
public class ClientDAO implements IClientDAO {
    private static final String TAG = ClientDAO.class.getName();

    // The helper to the sqlite database
    private DatabaseHelper mHelper;

    /**
     * Constructor for the database access object. It takes in the application context.
     *
     * @param context Application context for loading data
     */
    public ClientDAO(Context context) {
        // Uses the shared DatabaseHelper instance, so all DAOs work on the same database.
        mHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Adds a client to the local application database. If the client exists, the data gets updated.
     *
     * @param client Client to add to local database
     * @return boolean value indicating the success of the operation
     */
    @Override
    public boolean addClient(Client client) throws Exception {
        int rowsAffected = 0;

        // Writing data operations
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Check for any records in the database that match the server id
        Client localClient = getClientByServerId(client.getUserId());
        // If the client does not exist, create him and insert him in the database
        if (localClient == null) {
            long newId = insertClient(db, client);
            // SQLiteDatabase.insert returns -1 on failure, so only a real row id counts as
            // success.
            if (newId > -1) rowsAffected++;
        } else {
            // The user already exists in the database and needs to be updated
            String whereClause = "_id = ?";
            String[] whereArgs = {String.valueOf(localClient.getLocalId())};
            // The local row id is copied onto the incoming client so the caller's object points at
            // the existing row.
            client.setLocalId(localClient.getLocalId());
            // Retaining the last rows synced to the DB
            client.setLastOxiRowSynced(localClient.getLastOxiRowSynced());
            client.setLastKetoRowSynced(localClient.getLastKetoRowSynced());
            rowsAffected = db.update("client", getValues(client), whereClause, whereArgs);
        }
        return rowsAffected > 0;
    }

    /**
     * Performs the client data insertion in the supplied database, and assigns the generated
     * row id to the supplied client object.
     *
     * @param db     The application's writable database instance
     * @param client The Client object to insert in the database
     * @return The id of the row of the newly inserted client object
     */
    private long insertClient(SQLiteDatabase db, Client client) {
        // Inserting the client's values
        long newId = db.insert("client", null, getValues(client));
        // The id is assigned even when it is -1, so a failed insert leaves the client marked as
        // unsaved.
        client.setLocalId(newId);
        Log.d(TAG, String.format("New local client id: %s", newId));
        return newId;
    }

    /**
     * Finds a client by the supplied id.
     *
     * @param clientServerId Client id on the server
     * @return Client for the supplied id
     */
    @Override
    public Client getClientByServerId(long clientServerId) {
        Cursor clientCursor = null;
        String whereClause = "serverId = ?";
        String[] whereArgs = {String.valueOf(clientServerId)};

        // Reading data operations
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            clientCursor = db.query(
                    "client",
                    DatabaseContract.ClientContract.ALL_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null,
                    null
            );
            // Closes the cursor in finally even when reading it throws.
            return getClientFromCursor(clientCursor);
        } finally {
            if (clientCursor != null)
                clientCursor.close();
        }
    }

    /**
     * Insert and update operation for the client data transaction
     *
     * @param client Client object to write to the database.
     * @return Created or updated DB values for the supplied client object.
     */
    private ContentValues getValues(Client client) {
        // The values to insert into the database
        ContentValues values = new ContentValues();
        // Get the user associated with the client
        UserAccount ua = client.getUserAccount();
        // Creating the list of values to insert in the database
        values.put("serverId", client.getUserId());
        // Phone number and marketing choice are not stored in this table and are lost on a round
        // trip through it.
        values.put("userClinicianId", client.getClinicianId());
        values.put("userName", client.getEmailAddress());
        values.put("firstName", ua.getFirstName());
        values.put("lastName", ua.getLastName());
        values.put("photoUrl", ua.getPhotoUrl());
        values.put("dob", ua.getDob());
        values.put("lastOxiRowSynced", client.getLastOxiRowSynced());
        values.put("lastKetoRowSynced", client.getLastKetoRowSynced());
        return values;
    }

    /**
     * Retrieves the data from a database cursor for a Client object.
     *
     * @param clientCursor Database cursor to fetch the client data from.
     * @return The Client object of the last row in the resulting cursor, or null if it is empty.
     */
    private Client getClientFromCursor(Cursor clientCursor) {
        // Container for the extracted clients
        Client client = null;
        // Extracting the row information from the cursor
        while (clientCursor.moveToNext()) {
            // Creating a new object for every row in the cursor
            client = new Client();
            // Getting the user account from the client
            UserAccount ua = client.getUserAccount();

            // Columns are read by position, so they depend on the order of
            // ClientContract.ALL_COLUMNS.
            client.setLocalId(clientCursor.getLong(0));
            client.setUserId(clientCursor.getLong(1));
            client.setClinicianId(clientCursor.getLong(2));
            client.setEmailAddress(clientCursor.getString(3));
            ua.setFirstName(clientCursor.getString(4));
            ua.setLastName(clientCursor.getString(5));
            ua.setPhotoUrl(clientCursor.getString(6));
            ua.setDob(clientCursor.getString(7));
            client.setLastOxiRowSynced(clientCursor.getString(8));
            client.setLastKetoRowSynced(clientCursor.getString(9));
        }
        // If several rows share a server id, the last row read wins; null when no row matches.
        return client;
    }
}
