/*
 * Confirms that a request was sent and reports back to the screen that started it for a result.
 * Both exits return RESULT_OK with an integer "concluded" extra that tells the caller how the user
 * left: 1 from the access-requests button, 2 from the back key.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import br.com.sybefen.bizzapp.R;

public class RequestSendSuccessActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_request_send_success);

    findViewsByIds();
    addListeners();
  }

  @Override
  public void onBackPressed() {
    Intent it = new Intent();
    it.putExtra("concluded", 2);

    setResult(RESULT_OK, it);
    finish();
  }

  private void findViewsByIds() {
    btnAccessRequests = findViewById(R.id.btnAccessRequests);
  }

  private void addListeners() {
    btnAccessRequests.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent it = new Intent();
        it.putExtra("concluded", 1);

        setResult(RESULT_OK, it);
        finish();
      }
    });
  }

  // Components
  private Button btnAccessRequests;
}
