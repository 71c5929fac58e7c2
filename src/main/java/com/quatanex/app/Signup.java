/*
 * Lets a new user choose an email and password and buy the unlimited plan. Only after the purchase
 * returns a token are the credentials, the token and a cleared trial flag written to the shared
 * preferences that the main screen reads; then the screen closes. Input is checked in a fixed
 * order (email, then length, then characters), and only the first rule that fails is shown.
 */
package com.quatanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanex.app.billing.AppStoreBilling;

public class Signup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        final EditText editUser = (EditText) findViewById(R.id.editTextSignupUser);
        final EditText editPassword = (EditText) findViewById(R.id.editTextSignupPassword);
        final TextView textError = (TextView) findViewById(R.id.textViewSignupError);
        Button buttonBuy = (Button) findViewById(R.id.buttonBuy);

        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = editUser.getText().toString();
                String password = editPassword.getText().toString();

                if (user.contains(" ") || !user.matches(".+@.+\\.[a-z]+")) {
                    textError.setText("Enter valid email address");
                } else if (password.length() < 5) {
                    textError.setText("Use five characters minimum!");
                } else if (!password.matches("^[a-zA-Z0-9_-]+$")) {
                    textError.setText("Use [a-zA-Z0-9_-] characters!");
                } else {
                    textError.setText("");
                    String token = AppStoreBilling.purchase("unlimited");

                    // A null token means the purchase did not complete; the fields keep what was
                    // typed, so the user can try again.
                    if (token == null) {
                        Toast.makeText(Signup.this, "Purchase not completed", Toast.LENGTH_LONG).show();
                    } else {
                        SharedPreferences prefs = getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("user", user);
                        ed.putString("password", password);
                        ed.putBoolean("trial_mode", false);
                        ed.putString("purchase_token", token);
                        // commit writes synchronously, so the stored account is in place before
                        // this screen finishes.
                        ed.commit();
                        finish();
                    }
                }
            }
        });
    }
}
