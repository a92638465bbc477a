/*
 * Lets a signed-in user edit the display name and avatar and see the phone number, using the same
 * pending-avatar handshake with the bound service as the registration profile step. onServiceBound
 * fills the views from serviceMain, and the bus handler turns a returned picture into the pending
 * avatar. Save copies the name and avatar onto the current user, calls syncSettings and then
 * finishes. Deleting the account takes two steps: a request goes to the service, and only a
 * successful USER_DELETION_REQUEST reply opens the next screen.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.profile.ChooseAvatarActivity;
import com.fenbevan.getapp.utils.ImageLoader;

/**
 * The user's profile, opened from the drawer's avatar: name, phone number and avatar. A new avatar
 * is taken with ChooseAvatarActivity and waits in the service as the pending avatar until Save,
 * which sends name and avatar with syncSettings. Delete account leads to DeleteAccountActivity.
 */
public class SettingsProfileActivity extends ServiceBoundActivity {

    private ImageView avatarView;
    private EditText nameEdit;
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Profile");

        avatarView = (ImageView) findViewById(R.id.profile_picture);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsProfileActivity.this, ChooseAvatarActivity.class));
            }
        });
        nameEdit = (EditText) findViewById(R.id.mNameEdit);
        // The phone number is shown read-only; saveProfile never writes it back.
        phoneText = (TextView) findViewById(R.id.user_phone_number);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save always calls syncSettings, even when neither the name nor the avatar
                // changed.
                saveProfile();
                finish();
            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        Person user = serviceMain.getCurrentUser();
        nameEdit.setText(user.getName());
        phoneText.setText(user.getPhone());
        // A picked but unsaved picture takes priority over the user's stored avatar image or URL.
        if (serviceMain.getPendingAvatar() != null) {
            ImageLoader.loadAvatar(this, serviceMain.getPendingAvatar(), null, avatarView, CalendarConstants.ContactType.USER);
        } else {
            ImageLoader.loadAvatar(this, user.getAvatarImage(), user.getAvatarUrl(), avatarView, CalendarConstants.ContactType.USER);
        }
    }

    /**
     * A changed, non-empty name and the pending avatar are marked for upload; syncSettings sends
     * them and stores the user.
     */
    private void saveProfile() {
        Person user = serviceMain.getCurrentUser();
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed before comparing, so a blank field leaves the name as it was, and
        // re-entering the same name does not set the update flag.
        if (!name.isEmpty() && !name.equals(user.getName())) {
            user.setName(name);
            user.setToBeUpdated(true);
        }
        if (serviceMain.getPendingAvatar() != null) {
            user.setAvatarImage(serviceMain.getPendingAvatar(), this);
            user.setAvatarToBeUpdated(true);
            // This is reset after the copy so the picture is not applied a second time on a later
            // save.
            serviceMain.setPendingAvatar(null);
        }
        serviceMain.syncSettings();
    }

    /**
     * It is public and takes a View, the signature Android needs for an onClick handler named in a
     * layout, and it closes the screen without saving.
     */
    public void closeSettingsProfile(View view) {
        finish();
    }

    /**
     * Asks the server for a deletion token; DeleteAccountActivity opens once it has come.
     */
    public void deleteAccount(View view) {
        serviceMain.requestAccountDeletion();
    }

    @Subscribe
    public void responseFromService(CallbackEvent event) {
        switch (event.getRequestType()) {
            case FRONTEND_USER_IMAGE:
                if (event.isOk()) {
                    // Failed picture events are ignored and keep whatever avatar was already
                    // showing.
                    serviceMain.setPendingAvatar((Bitmap) event.getResult());
                    ImageLoader.loadAvatar(this, serviceMain.getPendingAvatar(), null, avatarView, CalendarConstants.ContactType.USER);
                }
                break;
            case USER_DELETION_REQUEST:
                if (event.isOk()) {
                    // No screen opens if the deletion request fails, and no error is shown here.
                    startActivity(new Intent(this, DeleteAccountActivity.class));
                }
                break;
        }
    }
}
