/*
 * Signs a user in with a login and password. onCreate fills the form with the last saved
 * credentials. submit saves what was typed, then, if both fields are filled, asks the server for
 * the user id, sending Crypto.md5 of the password. The reply holds one id or two comma-separated
 * ids. On success the id is saved with the credentials and CameraListNewActivity starts with
 * user_id and sub_user extras. A failed request shows a snackbar only when there is no network
 * connection.
 */
package uz.invideo.mobile.invideo;

import android.content.Intent;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Response;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.utils.helpers.Crypto;
import uz.invideo.mobile.invideo.utils.helpers.InternetConnectivity;
import uz.invideo.mobile.invideo.utils.pref.AuthData;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

public class SignInActivity extends AppCompatActivity {

    private EditText loginField;
    private EditText passwordField;
    private CheckBox stayAlive;
    /**
     * First child of the content view; the anchor for the no-connection snackbar.
     */
    ViewGroup viewGroup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        viewGroup= ((ViewGroup) ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0));
        // Saved credentials, or null when none were stored; applied to the fields at the end of
        // onCreate, once the fields are found.
        AuthData data = PreferencesController.getInstance(this).loadAuth();
        // Getting the Toolbar object from the layout file
        Toolbar toolbar = (Toolbar) findViewById(R.id.signin_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loginField = (EditText) findViewById(R.id.signin_login_field);
        passwordField = (EditText) findViewById(R.id.signin_password_field);
        stayAlive = (CheckBox) findViewById(R.id.signin_stay_alive);
        Button button = (Button) findViewById(R.id.signin_signin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        TextView forgot = (TextView) findViewById(R.id.signin_forgot);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = SignInActivity.this.getResources().getString(R.string.forgot_password_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // Opens the link string resource through ACTION_VIEW, with request code 1.
                startActivityForResult(intent, 1);
            }
        });

        if (data != null){
            loginField.setText(data.getLogin());
            passwordField.setText(data.getPass());
            stayAlive.setChecked(data.isAlive());
        }
    }

    /**
     * True when the reply has more than one comma-separated part: "12,5" gives two parts and
     * counts as a sub-user, "12" gives one.
     */
    private boolean isSubUser(String data){
        String[] ids = data.split(",");
        return ids.length > 1;
    }

    private void submit(View view){
        final String login = loginField.getText().toString();
        final String password = passwordField.getText().toString();
        // Credentials are stored before validation, so even empty fields or a failed sign-in
        // replace what was saved and fill the form next time.
        if (stayAlive.isChecked()){
            PreferencesController.getInstance(this).saveAuthData(new AuthData(login,password,true));
        }else{
            PreferencesController.getInstance(this).saveAuthData(new AuthData(login,password,false));
        }
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)){
            BasicAPI api = new IPEYEBasicService().createService(BasicAPI.class, true, false);
            // The password goes to getUserId through Crypto.md5, while AuthData keeps the text as
            // typed.
            Call<String> requestUserId = api.getUserId(login, Crypto.md5(password));
            requestUserId.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call,
                                       Response<String> response) {

                    if (response.isSuccessful()){
                        String data = response.body();
                        if (!TextUtils.isEmpty(data)){
                            // For "12,5", id becomes 12 and sub_id 5; for "12", id is 12 and
                            // sub_id stays -1.
                            Integer id = 0;
                            Integer sub_id = -1;
                            if (isSubUser(data)){
                                String[] ids = data.split(",");
                                id = Integer.parseInt(ids[0]);
                                sub_id = Integer.parseInt(ids[1]);
                            }else{
                                id = Integer.parseInt(data);
                            }
                            // Saved again, now with the id, using the stay-alive box as it is when
                            // the response arrives.
                            if (stayAlive.isChecked()){
                                PreferencesController.getInstance(SignInActivity.this).saveAuthData(new AuthData(id,login,password,true));
                            }else{
                                PreferencesController.getInstance(SignInActivity.this).saveAuthData(new AuthData(id,login,password,false));
                            }
                            // sub_user is -1 when the reply held no second id.
                            Intent intent = new Intent(SignInActivity.this, CameraListNewActivity.class);
                            intent.putExtra("user_id", id);
                            intent.putExtra("sub_user", sub_id);
                            startActivity(intent);
                        }
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A failed call while a connection exists shows nothing.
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the toolbar's up arrow is handled; every item is reported as consumed.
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
