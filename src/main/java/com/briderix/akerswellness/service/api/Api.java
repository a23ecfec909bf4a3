/*
 * Catalogues the server endpoints as an enum. Each constant holds a relative path, an HTTP verb, a
 * version flag, an optional body template and an event number. Paths and bodies may contain %s
 * placeholders, which are filled elsewhere. getValue adds the version prefix to a path.
 * getApiMethodFromEventNum maps the event number carried by a response event back to its method.
 */
package com.briderix.akerswellness.service.api;

import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

/**
 * The class has only static members and nested types, so it serves as a namespace.
 */
public abstract class Api {

    public static final String REQUEST_TYPE_GET = "GET";
    public static final String REQUEST_TYPE_POST = "POST";

    /**
     * These are used when making API calls, each one specifies
     * a method, relative url endpoint, an optional request body template
     * and whether the endpoint is versioned or not
     *
     * Each value also carries an int event number used to
     * identify the events that deliver the response of an
     * API call.
     */
    public enum ApiMethod {
        /**
         * TOKEN is the only unversioned entry, so its path has no prefix. Its body is a
         * form-encoded template with two %s slots.
         */
        TOKEN("Token", REQUEST_TYPE_POST, false, "&grant_type=password&username=%s&password=%s", 0),
        ACCOUNT("account", REQUEST_TYPE_GET, true, null, 1),
        ACCOUNT_ID("account/%s", REQUEST_TYPE_GET, true, null, 2),
        ACCOUNT_CLIENTS("account/clients", REQUEST_TYPE_GET, true, null, 3),
        ACCOUNT_REGISTER( "account/register", REQUEST_TYPE_POST, true, "%s", 4),
        /**
         * Some POST entries carry their parameter in the query string and have a null body
         * template.
         */
        ACCOUNT_REGISTER_CHECK_USERNAME("account/register/checkusername?username=%s", REQUEST_TYPE_POST, true, null, 5),
        ACCOUNT_UPDATE("account/update", REQUEST_TYPE_POST, true, "%s", 6),
        ACCOUNT_UPDATE_USER_ID("account/update/%s", REQUEST_TYPE_POST, true, "%s", 7),
        /**
         * The upload entries define no body template here.
         */
        RECORD_UPLOAD_KETO("account/record/submit/keto", REQUEST_TYPE_POST, true, null, 8),
        RECORD_UPLOAD_OXI("account/record/submit/oxi", REQUEST_TYPE_POST, true, null, 9),
        RESULTS_OXICHEK_CLIENT_ID("results/oxycheck/%s", REQUEST_TYPE_GET, true, null, 10),
        RESULTS_KETOCHEK_CLIENT_ID("results/ketocheck/%s", REQUEST_TYPE_GET, true, null, 11),
        RESULTS_OXICHEK_LIST_CLIENT_ID("results/oxycheck/list/%s", REQUEST_TYPE_GET, true, null, 12),
        RESULTS_KETOCHEK_LIST_CLIENT_ID("results/ketocheck/list/%s", REQUEST_TYPE_GET, true, null, 13),
        RESULTS_OXICHEK_LIST_CLIENT_ID_PAGING_TOKEN("results/oxycheck/list/%s/%s", REQUEST_TYPE_GET, true, null, 14),
        RESULTS_KETOCHEK_LIST_CLIENT_ID_PAGING_TOKEN("results/ketocheck/list/%s/%s", REQUEST_TYPE_GET, true, null, 15),
        RESULTS_OXICHEK_LIST_CLIENT_ID_SEARCH_TERMS("results/oxycheck/search/%s", REQUEST_TYPE_POST, true, "%s", 16),
        RESULTS_KETOCHEK_LIST_CLIENT_ID_SEARCH_TERMS("results/ketocheck/search/%s", REQUEST_TYPE_POST, true, "%s", 17),
        POST_RESULTS_OXICHEK_CLIENT_ID("results/oxycheck/%s", REQUEST_TYPE_POST, true, "%s", 18),
        POST_RESULTS_KETOCHEK_CLIENT_ID("results/ketocheck/%s", REQUEST_TYPE_POST, true, "%s", 19),
        GET_CONFIGURATION_VALUES("system/algorithms", REQUEST_TYPE_GET, true, null, 20),
        ACCOUNT_REGISTER_CLINICIAN( "account/register/clinician", REQUEST_TYPE_POST, true, "%s", 21),
        ACCOUNT_REVERIFY_USERNAME("account/reverify?username=%s", REQUEST_TYPE_POST, true, null, 22),
        ACCOUNT_RECOVER_USERNAME ("account/recover?username=%s", REQUEST_TYPE_POST, true, null, 23),
        ACCOUNT_UPDATE_PASSWORD ("account/update/password?newPassword=%s", REQUEST_TYPE_POST, true, null, 24);

        /**
         * The path may contain placeholders, for example "account/%s" or
         * "results/oxycheck/list/%s/%s".
         */
        private String urlEndPoint;
        @RequestType
        private String requestType;
        private boolean versioned;
        private String requestBody;
        /**
         * Numbers run from 0 to 24 with no repeats, so a lookup is unambiguous. A new method needs
         * a number not yet used.
         */
        private int eventNum;

        ApiMethod(String urlEndPoint, @RequestType String requestType, boolean versioned, @Nullable String requestBody, int event) {
            this.urlEndPoint = urlEndPoint;
            this.requestType = requestType;
            this.versioned = versioned;
            this.requestBody = requestBody;
            this.eventNum = event;
        }

        public String getUrlEndPoint() {
            return this.urlEndPoint;
        }

        /**
         * ACCOUNT gives "v1/account" and TOKEN gives "Token". Placeholders are left unfilled.
         */
        public String getValue() {
            if (this.versioned) {
                return "v1/" + urlEndPoint;
            } else {
                return urlEndPoint;
            }
        }

        @RequestType
        public String getRequestType() {
            return this.requestType;
        }

        public boolean isVersioned() {
            return this.versioned;
        }

        public String getRequestBody() {
            return this.requestBody;
        }

        /**
         * This is true for entries with a "%s" template such as ACCOUNT_UPDATE, and false for null
         * ones such as ACCOUNT.
         */
        public boolean hasRequestBody() {
            return this.requestBody != null;
        }

        public int getEvent() {
            return this.eventNum;
        }

        /**
         * Scans the values in declaration order. An unknown number such as 25 returns null, which
         * callers must handle.
         */
        public static ApiMethod getApiMethodFromEventNum(int eventNum) {
            for (ApiMethod method : ApiMethod.values()) {
                if (method.getEvent() == eventNum) {
                    return method;
                }
            }

            return null;
        }
    }

    /**
     * Restricts strings annotated with RequestType to the GET and POST constants for lint checks.
     */
    @StringDef({REQUEST_TYPE_GET, REQUEST_TYPE_POST})
    public @interface RequestType {
    }
}
