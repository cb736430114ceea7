package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import unnamed.RequestParam;

/**
 * A message to the firm: to the director (extra namePHP "sendMessageDirector") or feedback
 * ("sendMessage"). The text is posted to the firm web server as
 * driverService2/&lt;namePHP&gt;.php (login, message); a reply without "error" counts as sent.
 */
public class FeedbackActivity extends Activity {
    public OsmandApplication app;
    public Handler handler = new Handler();
    public String namePHP;
    public EditText messageEdit;
    public Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        namePHP = getIntent().getStringExtra("namePHP");
        if (namePHP == null) {
            namePHP = "sendMessage";
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(namePHP.equals("sendMessageDirector") ? "Сообщение директору" : "Обратная связь");
        title.setTextSize(20);
        layout.addView(title);
        messageEdit = new EditText(this);
        messageEdit.setMinLines(4);
        layout.addView(messageEdit);
        sendButton = new Button(this);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        layout.addView(sendButton);
        setContentView(layout);
    }

    public void sendMessage() {
        final String text = messageEdit.getText().toString().trim();
        if (text.equals("")) {
            return;
        }
        sendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = "";
                try {
                    String url = "http://" + app.getServerHost() + "/driverService2/" + namePHP + ".php";
                    ArrayList<RequestParam> params = new ArrayList<RequestParam>();
                    params.add(new RequestParam("login", app.login));
                    params.add(new RequestParam("message", text));
                    reply = app.sendRequest(url, params);
                } catch (Exception e) {
                    app.logError(e);
                    reply = "error";
                }
                final boolean sent = reply != null && !reply.contains("error");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sent) {
                            Toast.makeText(FeedbackActivity.this, "Сообщение отправлено", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, "Сообщение не отправлено", Toast.LENGTH_SHORT).show();
                            sendButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }
}
