/*
 * Posts a build report for each logged event once the signed-in user is known; the answer is
 * neither read nor reported.
 */
package com.bratavan.cloud

import com.android.volley.Request
import com.android.volley.Response
import com.bratavan.core.ApiRequest
import com.bratavan.core.BuildReport
import com.bratavan.core.SingletonApplication
import org.jdeferred.DoneCallback

object Analytics {

    // Reports an event of the signed-in user to the dashboard
    fun log(type: String) {
        // The request is built inside the done callback, so nothing is sent until the user promise
        // resolves.
        CloudService.instance.user.then(DoneCallback { user ->
            val request = ApiRequest(Request.Method.POST, "https://dashboard.vendor.example/api/build-report",
                BuildReport(user.uid, type), Void::class.java, Response.Listener {}, Response.ErrorListener {})
            SingletonApplication.Queue.add(request)
        })
    }
}
