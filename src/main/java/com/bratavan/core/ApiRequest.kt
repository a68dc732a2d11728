/*
 * Wraps a Volley request: the body goes out as JSON and the answer comes back through one shared
 * Gson. That Gson reads and writes only fields marked with @Expose.
 */
package com.bratavan.core

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.GsonBuilder

/** A dashboard call: the body goes out as JSON, the answer is read into [responseClass]. */
class ApiRequest<T>(
    method: Int,
    url: String,
    private val body: Any?,
    private val responseClass: Class<T>,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener,
) : Request<T>(method, url, errorListener) {

    override fun getBodyContentType() = "application/json; charset=utf-8"

    /**
     * A null body sends no bytes. Otherwise the object is serialized and encoded as UTF-8, which
     * matches the declared content type.
     */
    override fun getBody(): ByteArray? = body?.let { gson.toJson(it).toByteArray(Charsets.UTF_8) }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        val text = String(response.data, Charsets.UTF_8)
        // For a Void response class the text is never parsed and the listener receives null, so an
        // empty answer does not fail parsing.
        val value = if (responseClass == Void::class.java) null else gson.fromJson(text, responseClass)
        return Response.success(value, HttpHeaderParser.parseCacheHeaders(response))
    }

    // The server's answer becomes the error's message
    override fun parseNetworkError(error: VolleyError): VolleyError {
        // With no network response or no body, Volley's own error is passed on unchanged.
        val data = error.networkResponse?.data ?: return error
        return VolleyError(String(data, Charsets.UTF_8))
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    companion object {
        // Fields without @Expose are skipped both when sending and when parsing, so every sent or
        // read field must carry the annotation.
        private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
    }
}
