/*
 * Builds queued upload entries for oxi or keto results. Each factory tags its entry with the
 * matching Api.ApiMethod event code, and the inherited constructor stamps the creation time.
 */
package com.briderix.akerswellness.model;

import com.briderix.akerswellness.service.api.Api;

public class AkersRecordTempDataEntry extends TempDataEntry {
    public static final int KETO_RECORD = Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID.getEvent(),
            OXI_RECORD = Api.ApiMethod.POST_RESULTS_OXICHEK_CLIENT_ID.getEvent();

    /**
     * Private, so entries are only made through the two factories.
     */
    private AkersRecordTempDataEntry(int apiMethod) {
        super(apiMethod);
    }

    public static AkersRecordTempDataEntry getOxiTempDataEntry() {
        return new AkersRecordTempDataEntry(OXI_RECORD);
    }

    public static AkersRecordTempDataEntry getKetoTempDataEntry() {
        return new AkersRecordTempDataEntry(KETO_RECORD);
    }
}
