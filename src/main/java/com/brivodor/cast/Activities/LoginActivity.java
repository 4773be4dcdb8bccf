package com.brivodor.cast.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivodor.cast.Fragments.LoginFragment;
import com.brivodor.cast.R;

/**
 * Hosts LoginFragment. When opened by a texted /a/<password> link, the link is kept for
 * LoginFragment to log in with.
 */
public class LoginActivity extends FragmentActivity {
    private Uri loginUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        loginUri = getIntent().getData();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new LoginFragment()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setLoginUri(intent.getData());
    }

    public Uri getLoginUri() {
        return loginUri;
    }

    public void setLoginUri(Uri loginUri) {
        this.loginUri = loginUri;
    }
}
