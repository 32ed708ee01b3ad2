package mr.ultrasound.istation.iretrieve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.ServerMng;

/**
 * Chooses the system to connect to, or local. The choice goes back to Groups as a broadcast.
 */
public class ServerList extends Activity {
	public static final String ACTION = "mr.ultrasound.istation.iretrieve.ServerList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlist);
		final EditText ip = (EditText) findViewById(R.id.server_ip);
		final EditText name = (EditText) findViewById(R.id.server_name);
		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(new Intent(ACTION).putExtra("ip", ip.getText().toString().trim())
						.putExtra("name", name.getText().toString().trim()));
			}
		});
		findViewById(R.id.local).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the link ends, and no saved server brings it back when Groups resumes
				ServerMng.setServer(ServerList.this, "", "");
				ServerMng.sayGoodbye();
				choose(new Intent(ACTION).putExtra("local", true));
			}
		});
	}

	@Override
	public void onBackPressed() {
		choose(new Intent(ACTION).putExtra("default", true));
	}

	private void choose(Intent intent) {
		sendBroadcast(intent);
		finish();
	}
}
