package melsavan.mobiletrafficcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Opened by TrafficService once the limit is reached while "turn mobile internet off" is on. An app
 * cannot switch mobile data itself, so the user is sent to the system's mobile-data settings.
 */
public class DisableMobileData extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_mobile_data);
        findViewById(R.id.disable_mobile_data_button).setOnClickListener(this);
        findViewById(R.id.disable_mobile_data_close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.disable_mobile_data_button:
                startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                finish();
                break;
            case R.id.disable_mobile_data_close_button:
                finish();
                break;
        }
    }
}
