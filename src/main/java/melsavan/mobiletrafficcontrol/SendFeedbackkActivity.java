/*
 * Lets the user type feedback and send it, or go back. Sending hands the text to RetrieveFeedTask
 * with the application context and closes the screen at once. The task reports the result with a
 * toast after the activity is gone.
 */
package melsavan.mobiletrafficcontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class SendFeedbackkActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView feedback_back_button;
    TextView send_feedback_send_tv;
    EditText feedback_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedbackk);
        feedback_back_button = (ImageView) findViewById(R.id.feedback_back_button);
        send_feedback_send_tv = (TextView) findViewById(R.id.send_feedback_send_tv);
        feedback_text = (EditText) findViewById(R.id.feedback_text);

        feedback_back_button.setOnClickListener(this);
        send_feedback_send_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_back_button:
                onBackPressed();
                break;
            case R.id.send_feedback_send_tv:
                // The application context stays valid after this activity finishes, and the task
                // needs it for its later toast and preference write.
                new RetrieveFeedTask(getApplicationContext()).execute(feedback_text.getText().toString());
                onBackPressed();
        }
    }
}
