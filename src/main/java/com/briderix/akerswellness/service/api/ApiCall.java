/*
 * Pairs an API method with optional arguments and turns them into an Intent that starts
 * ApiService. Outside this package, instances come from ApiCallFactory, because the constructor is
 * protected.
 */
package com.briderix.akerswellness.service.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briderix.akerswellness.service.ApiService;

public class ApiCall {
    private Api.ApiMethod method;
    private Bundle args;

    protected ApiCall(Api.ApiMethod method, Bundle args) {
        this.method = method;
        this.args = args;
    }

    public void call(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.putExtra("Api.Method", this.method);
        // With null args the bundle extra is left off entirely.
        if (args != null) {
            intent.putExtra("Api.Service.BundleData", this.args);
        }
        context.startService(intent);
    }
}
