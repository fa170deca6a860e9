package melsavan.mobiletrafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends the feedback text to the feedback hub off the UI thread. Afterwards it turns off the rate
 * prompt and thanks the user.
 */
class RetrieveFeedTask extends AsyncTask<String, Void, String> {

    private Exception exception;
    private Context mContext;

    public RetrieveFeedTask(Context mContext) {
        this.mContext = mContext;
    }

    protected String doInBackground(String... feedback) {
        String project = "TRAFFICITY";
        String version = "11";
        String url = "http://feedback.example/feedback_hub/";
        BufferedReader reader = null;
        try {
            String data = "";
            data += "project=" + project;
            data += "&version=" + version;
            // The text is URL-encoded so "&" or "=" in it cannot split fields: "a&b" becomes
            // "a%26b".
            data += "&feedback=" + URLEncoder.encode(feedback[0], "UTF-8");

            try {
                URL conn = new URL(url);
                URLConnection connection = conn.openConnection();
                // Output on a URL connection turns the request into a POST carrying the form
                // fields.
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(data);
                writer.close();
                // Reading the input stream is what sends the request and waits for the reply.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {

                    sb.append(line + "\n");
                }
                return sb.toString();
            } catch (Exception ex) {
                // Any network or I/O failure yields null, so onPostExecute can tell it apart.
                return null;
            } finally {
                try {
                    // reader is still null if the connection failed first; that throw lands in the
                    // empty catch.
                    reader.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * The response text is not used. Only a delivered feedback turns off the prompt and thanks the
     * user; a failed send says so and leaves the prompt as it was.
     */
    protected void onPostExecute(String json) {
        if (json == null) {
            Toast.makeText(mContext, R.string.feedbackNotSent, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(MainActivity.APP_PREFERENCE_NEXT_RATE_SHOW, -1);
        editor.apply();
        Toast.makeText(mContext, R.string.thanksForfeedback, Toast.LENGTH_LONG).show();

    }
}
