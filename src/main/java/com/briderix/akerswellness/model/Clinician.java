/*
 * Holds a clinician account, with its list of clients and a ClinicianExtraData view over the
 * inherited extra-data map. The only typed setting in that view is the marketing opt-out flag.
 * load does nothing and save returns false. toString adds the client count and the extra data to
 * the User description.
 */
package com.briderix.akerswellness.model;

import java.util.HashMap;
import java.util.List;

public final class Clinician extends User {
    private List<Client> clients;
    /**
     * Initialised after the User constructor, wrapping the extraData map that constructor leaves
     * in place.
     */
    private ClinicianExtraData clinicianExtraData = new ClinicianExtraData(extraData);

    public Clinician() {
        super(AccountType.CLINICIAN);
    }

    public List<Client> getClients() {
        return clients;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getClients.
     */
    public void setClients(List<Client> client) {
        this.clients = client;
    }

    public ClinicianExtraData getClinicianExtraData() {
        return clinicianExtraData;
    }

    @Override
    public void load() {

    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A client list that was never set counts as none.
        builder.append(String.format("numClients='%s', ", clients == null ? 0 : clients.size())).
                append(String.format("clinicianExtraData=%s", clinicianExtraData.toString()));
        return String.format("%s, CLINICIAN: [%s]", super.toString(), builder.toString());
    }

    public class ClinicianExtraData extends ExtraData {
        private static final String MARKETING_OPT_OUT_JSON_NAME = "MarketingOptOut";

        public ClinicianExtraData(HashMap<String, Object> extraData) {
            super(extraData);
        }

        /**
         * False while no opt-out value is stored.
         */
        public boolean isMarketingOptOut() {
            // Counts only when getValue yields a Boolean true; a String "true" compares unequal to
            // Boolean.TRUE and reads as false.
            return Boolean.TRUE.equals(getValue(MARKETING_OPT_OUT_JSON_NAME));
        }

        /**
         * Stored under the opt-out key as its opposite.
         */
        public void setMarketingOptIn(boolean optIn) {
            // So setMarketingOptIn(true) puts false under "MarketingOptOut", and
            // setMarketingOptIn(false) puts true.
            put(MARKETING_OPT_OUT_JSON_NAME, !optIn);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%s='%s'", MARKETING_OPT_OUT_JSON_NAME, isMarketingOptOut()));
            return String.format("[%s]", builder.toString());
        }
    }
}
