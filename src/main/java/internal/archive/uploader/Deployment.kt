/*
 * Builds a Deployment from a JSON string, checking the session endpoint URL and that the other
 * fields are not blank. Any failed check throws.
 */
package internal.archive.uploader

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

data class Deployment(
    val endpoint: String,
    val project: String,
    val appId: String,
    val apiKey: String,
) {
    companion object {
        fun parse(raw: String): Deployment {
            val json = JSONObject(raw)
            // getString throws JSONException for a missing key, and toHttpUrl throws
            // IllegalArgumentException for a malformed URL.
            val endpoint = json.getString("sessionEndpoint").toHttpUrl()
            // Only plain HTTPS endpoints without credentials, query or fragment are accepted.
            require(
                endpoint.isHttps &&
                    endpoint.username.isEmpty() &&
                    endpoint.password.isEmpty() &&
                    endpoint.fragment == null &&
                    endpoint.query == null,
            )
            // The endpoint is stored in its parsed, normalized form. A blank project, appId or
            // apiKey fails the require with IllegalArgumentException.
            return Deployment(
                endpoint = endpoint.toString(),
                project = json.getString("projectId"),
                appId = json.getString("appId"),
                apiKey = json.getString("apiKey"),
            ).also { value -> require(value.project.isNotBlank() && value.appId.isNotBlank() && value.apiKey.isNotBlank()) }
        }
    }
}
