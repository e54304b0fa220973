/*
 * Sends push notifications about new questions and new answers to one fixed FCM topic. Each public
 * notify method fills a JSONObject with a shared title and body, a type value and caller-supplied
 * identifiers, all keyed by PushPayloadKey names. It then passes the object to postToTopic, which
 * wraps it under "data" with topic and priority, POSTs it on a new thread and logs an analytics
 * event named after the type. The notify methods return before the request is sent, and failures
 * in either stage go only to DialogUtils.reportError.
 */
package notifications;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.pelvinia.base.DialogUtils;

import org.json.JSONObject;

public class PushSender {

    /**
     * Each call starts its own thread so network I/O never blocks the caller. Any exception,
     * including a bad URL, I/O or JSON error, is caught and reported inside that thread and never
     * reaches the caller.
     */
    private static void postToTopic(final JSONObject data, final String type) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject jPayload = new JSONObject();
                    jPayload.put("to", "/topics/gita_katha");
                    jPayload.put("priority", "high");
                    jPayload.put("data",data);
                    System.out.println("!--!-!-!jPayload = "+jPayload);
                    // The fcm.send.url system property overrides the endpoint. Without it the
                    // fixed FCM send URL is used.
                    URL url = new URL(System.getProperty("fcm.send.url", "https://fcm.googleapis.com/fcm/send"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "key=YOUR_FCM_SERVER_KEY");
                    conn.setRequestProperty("Content-Type", "application/json");

                    conn.setDoOutput(true);

                    // Send FCM message content.
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(jPayload.toString().getBytes());
                    outputStream.close();

                    // Read FCM response.
                    InputStream inputStream = conn.getInputStream();
                    final String resp = convertStreamToString(inputStream);
                    conn.disconnect();

                    System.out.println("!--!-!-!FCM Send Response = " + resp);

                    // Runs only after a response body was read. The event label is the lowercased
                    // type name, for example "type_new_answer".
                    DialogUtils.logAnalyticsEvent("NOTIFICATION", type.toLowerCase());
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
        t.start();
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token, and an empty stream yields "". Each comma gets a newline after it for log
     * readability: {"a":1,"b":2} becomes {"a":1, on one line and "b":2} on the next.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next().replace(",",",\n") : "";
    }

    /**
     * Adds the type and four identifying fields to the shared title and body. If building the JSON
     * throws, the error is reported and nothing is posted.
     */
    public static void notifyNewAnswer(String username,String usergoogleid,String answeredQuestionId,String questionAskedUserId){
        try {
            JSONObject notifData = new JSONObject();
            notifData.put(PushPayloadKey.title.name(), "\u09b6\u09cd\u09b0\u09c0\u0995\u09c3\u09b7\u09cd\u09a3 \u0995\u09a5\u09be");
            notifData.put(PushPayloadKey.body.name(), " \u098f\u0995\u099f\u09bf \u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u099c\u09bf\u099c\u09cd\u099e\u09be\u09b8\u09be \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964");
            notifData.put(PushPayloadKey.type.name(), PushPayloadKey.type_new_answer.name());
            notifData.put(PushPayloadKey.usergoogleid.name(), usergoogleid);
            notifData.put(PushPayloadKey.username.name(), username);
            notifData.put(PushPayloadKey.question_asked_userid.name(), questionAskedUserId);
            notifData.put(PushPayloadKey.answered_question_id.name(), answeredQuestionId);
            postToTopic(notifData,PushPayloadKey.type_new_answer.name());
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Uses the same title and body as notifyNewAnswer, but only the username and usergoogleid
     * fields.
     */
    public static void notifyNewQuestion(String username,String usergoogleid){
        try {
            JSONObject notifData = new JSONObject();
            notifData.put(PushPayloadKey.title.name(), "\u09b6\u09cd\u09b0\u09c0\u0995\u09c3\u09b7\u09cd\u09a3 \u0995\u09a5\u09be");
            notifData.put(PushPayloadKey.body.name(), " \u098f\u0995\u099f\u09bf \u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u099c\u09bf\u099c\u09cd\u099e\u09be\u09b8\u09be \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964");
            notifData.put(PushPayloadKey.type.name(), PushPayloadKey.type_new_question.name());
            notifData.put(PushPayloadKey.username.name(), username);
            notifData.put(PushPayloadKey.usergoogleid.name(), usergoogleid);
            postToTopic(notifData,PushPayloadKey.type_new_question.name());
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

}
