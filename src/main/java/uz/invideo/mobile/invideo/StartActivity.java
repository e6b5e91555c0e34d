/*
 * Entry screen with three buttons. Sign in opens SignInActivity and create opens RegisterActivity.
 * Demo opens CameraListNewActivity directly, without the user_id and sub_user extras that sign-in
 * passes.
 */
package uz.invideo.mobile.invideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Button signin = (Button) findViewById(R.id.start_signin_button);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin(v);
            }
        });
        Button create = (Button) findViewById(R.id.start_create_button);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create(v);
            }
        });
        Button demo = (Button) findViewById(R.id.start_demo_button);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demo(v);
            }
        });
    }

    private void signin(View view){
        Intent intent = new Intent(this, SignInActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps SignInActivity off the back stack, so it finishes as soon
        // as the user leaves it, for example when sign-in opens the camera list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    private void create(View view){
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    private void demo(View view){
        // Demo path: no sign-in and no user extras.
        Intent intent = new Intent(this, CameraListNewActivity.class);
        startActivity(intent);
    }
}
