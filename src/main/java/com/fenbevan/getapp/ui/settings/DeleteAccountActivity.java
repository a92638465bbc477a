/*
 * Completes account deletion. Once the service is bound, the screen shows the deletion token, and
 * the delete button sends the confirmation text to the service only when that text contains the
 * token. The service's USER_DELETION_CONFIRM response, received through an Otto @Subscribe method,
 * triggers a toast, a preference reset and a restart at HomeActivity with the task cleared.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.ui.HomeActivity;

public class DeleteAccountActivity extends ServiceBoundActivity {

    private EditText tokenInput;
    private EditText confirmInput;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        tokenInput = (EditText) findViewById(R.id.token_code);
        confirmInput = (EditText) findViewById(R.id.token_verificcation_code);
        deleteButton = (Button) findViewById(R.id.delete_confirm_button);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null service or a null token leaves the tap with no effect.
                String lToken = serviceMain == null ? null : serviceMain.getDeletionToken();
                // The check uses contains, not equals, and the whole input is sent as typed. For
                // example, token AB12 matches the input "x AB12 y", and that full string goes to
                // confirmAccountDeletion.
                if(lToken != null && confirmInput.getText().toString().contains(lToken)){
                    // chiamo il massiaggio al servizion
                    serviceMain.confirmAccountDeletion(confirmInput.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // Prefills the token field only when the service has a token. Otherwise the field keeps
        // its layout content.
        if(serviceMain.getDeletionToken() != null){
            tokenInput.setText(serviceMain.getDeletionToken());
        }
    }

    @Subscribe
    public void rispostaDalServizio(CallbackEvent callbackEvent){
        switch (callbackEvent.getRequestType()) {
            case USER_DELETION_CONFIRM:
                if (callbackEvent.isOk()) {
                     // bisogna mandare alla HomeActivity
                    Toast lToast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.settings_profile_delete_user_deleted), Toast.LENGTH_LONG);
                    lToast.show();

                    // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the flag is stored
                    // before HomeActivity starts.
                    SharedPreferences lPreferences = this.getSharedPreferences("GetAppPrefsFile", 0);
                    SharedPreferences.Editor lEditor = lPreferences.edit();
                    lEditor.putBoolean("CodeToInsert", false);
                    lEditor.commit();

                    Intent lIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current
                    // task, so back cannot return to the deleted account's screens.
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(lIntent);

                }
                break;
            default:
                break;
        }
    }
}
