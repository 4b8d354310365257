package de.norvitor.meet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen incoming call screen, shown over the lock screen by the call notification's
 * full-screen intent. Accept hands the call to MainActivity (callAction=answer); decline goes
 * through IncomingCallReceiver. Built in code: the app has no layout for it.
 */
public class IncomingCallActivity extends Activity {

    /** The screen that is showing, so a cancelled call can close it. */
    private static volatile IncomingCallActivity current = null;

    /** Finishes the call screen if one is showing. */
    static void dismissIfActive() {
        IncomingCallActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        // The notification's answer action
        if (getIntent().getBooleanExtra("autoAnswer", false)) {
            accept();
            return;
        }

        String callerName = getIntent().getStringExtra("callerName");
        boolean isSip = "sip".equals(getIntent().getStringExtra("callType"));

        TextView name = new TextView(this);
        name.setText(callerName);
        name.setTextSize(32);
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);

        TextView kind = new TextView(this);
        kind.setText(isSip ? "SIP-Anruf" : "Anruf");
        kind.setTextSize(18);
        kind.setTextColor(Color.LTGRAY);
        kind.setGravity(Gravity.CENTER);

        Button acceptButton = callButton("Annehmen", R.drawable.ic_call_accept);
        acceptButton.setOnClickListener(v -> accept());
        Button declineButton = callButton("Ablehnen", R.drawable.ic_call_decline);
        declineButton.setOnClickListener(v -> decline());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(declineButton);
        buttons.addView(acceptButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(18, 52, 86));
        root.addView(name);
        root.addView(kind);
        root.addView(buttons);
        setContentView(root);
    }

    private Button callButton(String label, int icon) {
        Button button = new Button(this);
        button.setText(label);
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        return button;
    }

    /** Opens MainActivity with the call's extras, which dispatches native-call-answer to JS. */
    private void accept() {
        Intent main = new Intent(this, MainActivity.class);
        main.putExtras(getIntent());
        main.removeExtra("autoAnswer");
        main.putExtra("callAction", "answer");
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        finish();
    }

    private void decline() {
        Intent declineIntent = new Intent(this, IncomingCallReceiver.class);
        declineIntent.setAction(IncomingCallReceiver.ACTION_DECLINE_CALL);
        declineIntent.putExtra("callType", getIntent().getStringExtra("callType"));
        declineIntent.putExtra("dmChannelId", getIntent().getStringExtra("dmChannelId"));
        declineIntent.putExtra("callId", getIntent().getStringExtra("callId"));
        sendBroadcast(declineIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
