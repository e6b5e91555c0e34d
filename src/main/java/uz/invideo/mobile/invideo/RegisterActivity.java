package uz.invideo.mobile.invideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Response;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.utils.helpers.Crypto;
import uz.invideo.mobile.invideo.utils.helpers.InternetConnectivity;

/**
 * Create account: login, password (sent as MD5) and e-mail go to registerUser. The service answers
 * the new user id, or an empty body when the login is taken. On success the sign-in screen opens.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText loginField;
    private EditText passwordField;
    private EditText emailField;
    ViewGroup viewGroup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        viewGroup= ((ViewGroup) ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0));
        // Getting the Toolbar object from the layout file
        Toolbar toolbar = (Toolbar) findViewById(R.id.register_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loginField = (EditText) findViewById(R.id.register_login_field);
        passwordField = (EditText) findViewById(R.id.register_password_field);
        emailField = (EditText) findViewById(R.id.register_email_field);
        Button button = (Button) findViewById(R.id.register_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
    }

    private void submit(View view){
        final String login = loginField.getText().toString();
        final String password = passwordField.getText().toString();
        final String email = emailField.getText().toString();
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email)){
            Toast.makeText(this, R.string.register_empty_fields, Toast.LENGTH_LONG).show();
            return;
        }
        BasicAPI api = new IPEYEBasicService().createService(BasicAPI.class, true, false);
        Call<String> requestRegister = api.registerUser(login, Crypto.md5(password), email);
        requestRegister.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call,
                                   Response<String> response) {
                // The body is the new user id; an empty body means the login is taken.
                if (response.isSuccessful() && !TextUtils.isEmpty(response.body())){
                    Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(RegisterActivity.this, SignInActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(RegisterActivity.this, R.string.register_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                InternetConnectivity connectivity = new InternetConnectivity(getApplicationContext());
                if (!connectivity.isConnected()) {
                    Snackbar snackbar = Snackbar
                            .make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                onBackPressed();
        }
        return true;

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
}
