package hima.app.alpaga.tokyohima.firebase

import android.util.Log

import mibelio.chatapplib.data.Preferences
import mibelio.chatapplib.link2app.Link2App

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Sends a push to another user through the FCM send endpoint held in [url], on a background
 * thread. Failures are logged, never thrown.
 */
class FirebaseTool : Link2App.Notification
{
    companion object
    {
        private const val TAG = "FirebaseTool"
        private const val FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY"

        /** FCM send URL; runs and tests point it at a local server. */
        @JvmField
        var url = "https://fcm.googleapis.com/fcm/send"
    }

    override fun sendNotification(user: String?, title: String?, body: String?, titleLoc: String?, bodyLoc: String?)
    {
        // put with a null value leaves the key out, so absent loc keys are not sent.
        val notification = JSONObject()
                .put("title", title)
                .put("body", body)
                .put("title_loc_key", titleLoc)
                .put("body_loc_key", bodyLoc)
        val data = JSONObject()
                .put("user", Preferences.id)
                .put("userName", Preferences.userName)
        val message = JSONObject()
                .put("to", user)
                .put("notification", notification)
                .put("data", data)
        val target = url
        thread(isDaemon = true, name = TAG) { post(target, message.toString()) }
    }

    private fun post(target: String, json: String)
    {
        try
        {
            val connection = URL(target).openConnection() as HttpURLConnection
            try
            {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "key=$FCM_SERVER_KEY")
                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK)
                {
                    Log.e(TAG, "FCM answered $code")
                }
            }
            finally
            {
                connection.disconnect()
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "FCM send failed", e)
        }
    }
}
