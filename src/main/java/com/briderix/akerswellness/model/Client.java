/*
 * Holds a client account. It keeps the assigned clinician (by id and optionally as an object), the
 * client's oxi and keto record lists, and the row key last synced for each list. Extra data is
 * reached through ClientExtraData, which wraps the map inherited from User. load does nothing and
 * save always reports false. toString appends the client fields to the User description.
 */
package com.briderix.akerswellness.model;

import java.util.HashMap;
import java.util.List;

public final class Client extends User {
    private long clinicianId;
    private Clinician clinician;
    private List<OxiRecord> oxiRecords;
    private List<KetoRecord> ketoRecords;
    /**
     * These start as empty strings rather than null, so toString and callers see "" until a sync
     * stores a row key.
     */
    private String lastOxiRowSynced = "",
            lastKetoRowSynced = "";
    /**
     * This field initializer runs after the User constructor has finished, so it wraps whatever
     * extraData map the superclass set up by then.
     */
    private ClientExtraData clientExtraData = new ClientExtraData(extraData);

    public Client() {
        super(AccountType.CLIENT);
    }

    @Override
    public void load() {

    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public String toJSON() {
        return super.toJSON();
    }

    public List<OxiRecord> getOxiRecords() {
        return oxiRecords;
    }

    /**
     * Stores the caller's list itself rather than a copy; later changes to that list show through
     * getOxiRecords, and the same holds for the keto list.
     */
    public void setOxiRecords(List<OxiRecord> oxiRecords) {
        this.oxiRecords = oxiRecords;
    }

    public List<KetoRecord> getKetoRecords() {
        return ketoRecords;
    }

    public void setKetoRecords(List<KetoRecord> ketoRecords) {
        this.ketoRecords = ketoRecords;
    }

    public long getClinicianId() {
        return clinicianId;
    }

    public void setClinicianId(long clinicianId) {
        this.clinicianId = clinicianId;
    }

    public Clinician getClinician() {
        return clinician;
    }

    public void setClinician(Clinician clinician) {
        this.clinician = clinician;
    }

    public String getLastOxiRowSynced() {
        return lastOxiRowSynced;
    }

    public void setLastOxiRowSynced(String lastOxiRowSynced) {
        this.lastOxiRowSynced = lastOxiRowSynced;
    }

    public String getLastKetoRowSynced() {
        return lastKetoRowSynced;
    }

    public void setLastKetoRowSynced(String lastKetoRowSynced) {
        this.lastKetoRowSynced = lastKetoRowSynced;
    }

    public ClientExtraData getClientExtraData() {
        return clientExtraData;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("clinicianId='%s', ", clinicianId)).
                append(String.format("lastOxiRowSynced='%s', ", lastOxiRowSynced)).
                append(String.format("lastKetoRowSynced='%s'", lastKetoRowSynced));
        return String.format("%s, CLIENT: [%s]", super.toString(), builder.toString());
    }

    public class ClientExtraData extends ExtraData {
        public ClientExtraData(HashMap<String, Object> extraData) {
            super(extraData);
        }


        @Override
        public String toString() {
            // Adds no fields, so this always renders as "[]".
            StringBuilder builder = new StringBuilder();
            return String.format("[%s]", builder.toString());
        }
    }
}
