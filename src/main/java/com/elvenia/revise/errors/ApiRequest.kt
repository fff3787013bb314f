/*
 * Sends one HTTPS request built from a URL, a method, headers and a flat body map, then hands the
 * parsed result to a callback. startConnection is the entry point for a normal call: it loads the
 * API key from string resources, runs doRequest in a coroutine, stores the result in response and
 * then calls the callback on the main thread. Calling doRequest directly without startConnection
 * sends an empty apiKey header. A successful body is parsed as a JSON object, then as an array,
 * then kept as text; any failure yields null.
 */
package com.elvenia.revise.errors

import android.content.Context
import android.util.Log
import com.elvenia.revise.R
import com.elvenia.revise.callback.DataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ApiRequest @JvmOverloads constructor(private val context: Context, var url: String, var callback: DataCallback? = null, var methodType: HttpMethod = HttpMethod.GET, var requestHeaders: HashMap<String, String> = HashMap(), var requestBody: HashMap<String, String> = HashMap()) {

    private var requestBodyJson : String = ""
    private val contentType : String = "application/json"
    /**
     * Stays empty until startConnection reads it from resources.
     */
    private var apiKey : String = ""

    /**
     * Set by startConnection before the callback runs. It is null when the connection failed or an
     * error body was not a JSON object.
     */
    var response: ResponseObject? = null

    suspend fun doRequest(): ResponseObject? {

        val url              : URL
        var urlConnection    : HttpsURLConnection? = null
        var responseCode     : Int = 0
        var responseJSON     : JSONObject
        var responseArrJSON  : JSONArray
        var responseText     : String

        try {

            url = URL(this@ApiRequest.url)

            urlConnection = url.openConnection() as HttpsURLConnection

            // Only POST and PUT enable the output stream that the body is written to.
            if(this@ApiRequest.methodType == HttpMethod.POST || this@ApiRequest.methodType == HttpMethod.PUT){
                urlConnection.doOutput = true
                urlConnection.doInput  = true
            }

            // addRequestProperty appends rather than replaces, so a key in requestHeaders that
            // matches a fixed header adds a second value for it.
            urlConnection.addRequestProperty("apiKey", this@ApiRequest.apiKey)
            urlConnection.addRequestProperty("Content-Type", this@ApiRequest.contentType)
            urlConnection.addRequestProperty("Accept", this@ApiRequest.contentType)

            if (!this@ApiRequest.requestHeaders.isEmpty()) {

                for((key, value) in this@ApiRequest.requestHeaders.entries) {

                    urlConnection.addRequestProperty(key, value)

                }

            }

            // Each send builds the body afresh, so a request sent again sends the same body.
            this@ApiRequest.requestBodyJson = ""

            if (!this@ApiRequest.requestBody.isEmpty()) {

                // Values are inserted as they are, so they must already be JSON literals
                for((key, value) in this@ApiRequest.requestBody.entries) {

                    // Keys are inserted without escaping, and the order follows HashMap iteration.
                    // For example, a single entry id to 5 gives {"id":5, and adding name to
                    // "\"x\"" gives {"id":5,"name":"x" before the closing brace is added.
                    this@ApiRequest.requestBodyJson += (if(this@ApiRequest.requestBodyJson.isNotEmpty()) ",\"$key\":$value" else "{\"$key\":$value")

                }

                this@ApiRequest.requestBodyJson += "}"

            }

            when(this@ApiRequest.methodType){

                HttpMethod.POST   -> urlConnection.requestMethod = "POST"
                HttpMethod.GET    -> urlConnection.requestMethod = "GET"
                HttpMethod.PUT    -> urlConnection.requestMethod = "PUT"
                HttpMethod.DELETE -> urlConnection.requestMethod = "DELETE"

            }

            // Both timeouts are in milliseconds, so each is 50 seconds.
            urlConnection.connectTimeout = 50000
            urlConnection.readTimeout    = 50000

            // GET and DELETE connect explicitly. For POST and PUT, opening the output stream or
            // reading the response code connects implicitly.
            if(this@ApiRequest.methodType == HttpMethod.GET || this@ApiRequest.methodType == HttpMethod.DELETE)
                urlConnection.connect()

            if(this@ApiRequest.requestBodyJson.isNotEmpty()){

                val out = BufferedOutputStream(urlConnection.outputStream)
                out.write(this@ApiRequest.requestBodyJson.toByteArray())
                out.flush()
                out.close()

            }

            // Reading the code sends the request if it has not been sent yet and waits for the
            // status.
            responseCode     = urlConnection.responseCode

            // Codes below 400 are read from inputStream, while 400 and above are read from
            // errorStream.
            if(responseCode < 400){

                responseText = urlConnection.inputStream.bufferedReader(Charsets.UTF_8).readText()

                if(responseText.isNotEmpty()){

                    try {

                        // Because the fallbacks end in raw text, a success response that has been
                        // read always yields a non-null object.
                        responseJSON = JSONObject(responseText)

                        return ResponseObject(responseCode, responseJSON)

                    }
                    catch (jEx: JSONException) {

                        try {

                            responseArrJSON = JSONArray(responseText)

                            return ResponseObject(responseCode, responseArrJSON)

                        }
                        catch (jEx: JSONException) {

                            Log.e("JSON Array exception", jEx.message)

                            return ResponseObject(responseCode, responseText)

                        }

                    }

                }

                return ResponseObject(responseCode, "")

            }
            else{

                // For error codes only a JSON object body gives a result. Any other body returns
                // null, the same as a connection failure.
                responseText = urlConnection.errorStream.bufferedReader(Charsets.UTF_8).readText()

                try {

                    responseJSON = JSONObject(responseText)

                    return ResponseObject(responseCode, responseJSON)

                }
                catch (jEx: JSONException){

                    Log.e("JSON exception", jEx.message)

                    jEx.printStackTrace()

                }

                return null

            }

        }
        catch(mEx: MalformedURLException) {

            // This catch must come before the IOException catch because MalformedURLException is
            // its subclass. Every failure path returns null, so callers cannot tell the causes
            // apart.
            mEx.printStackTrace()

            return null

        }
        catch(ioEx: IOException) {

            ioEx.printStackTrace()

            return null

        }
        catch(ex: Exception) {

            ex.printStackTrace()

            return null

        }
        finally {

            // finally runs after each return, so the connection is released on both success and
            // failure.
            urlConnection?.disconnect()

        }

    }

    fun startConnection(){

        // The key is read on the calling thread before launch, and doRequest reads it from the
        // field.
        this.apiKey = context.getString(R.string.apiKey)

        // GlobalScope.launch runs on a background dispatcher and is not bound to any lifecycle, so
        // the callback fires once the request completes.
        GlobalScope.launch {

            this@ApiRequest.response = doRequest()

            // The callback receives the whole request object on the main thread and reads the
            // result from response.
            withContext(Dispatchers.Main) {

                this@ApiRequest.callback?.onData(this@ApiRequest)

            }

        }

    }

}
