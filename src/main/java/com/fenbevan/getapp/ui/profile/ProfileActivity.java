/*
 * Collects the user's display name and avatar during sign-up and hands them to the bound service.
 * The fields are filled only once the service is bound, because the current user and any pending
 * avatar live in serviceMain rather than in this activity. A picture chosen elsewhere arrives as a
 * bus event and becomes the pending avatar. saveProfile copies that picture and a changed name
 * onto the user, clears the pending slot and calls syncSettings, after which the activity moves on
 * to the calendar step and finishes.
 */
package com.fenbevan.getapp.ui.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.registration.RegistrationCalendarActivity;
import com.fenbevan.getapp.utils.ImageLoader;

/**
 * Registration step after the number is confirmed: the user's name and avatar. Tapping the avatar
 * opens ChooseAvatarActivity, whose picture arrives as FRONTEND_USER_IMAGE and waits in the
 * service as the pending avatar. "Go" saves name and avatar, sends them with syncSettings and goes
 * on to the calendar choice.
 */
public class ProfileActivity extends ServiceBoundActivity {

    private ImageView avatarView;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Profile");

        avatarView = (ImageView) findViewById(R.id.profile_picture);
        // The chosen picture comes back later through responseFromService, not as an activity
        // result.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, ChooseAvatarActivity.class));
            }
        });
        nameEdit = (EditText) findViewById(R.id.mNameEdit);

        findViewById(R.id.button_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving runs before the next screen starts, and finish keeps this step off the
                // back stack, so Back from the calendar choice does not return here.
                saveProfile();
                startActivity(new Intent(ProfileActivity.this, RegistrationCalendarActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        Person user = serviceMain.getCurrentUser();
        nameEdit.setText(user.getName());
        // A pending avatar wins over the stored one, so a picture that was picked but not yet
        // saved is the one the user sees.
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
        // The name is compared after trimming, so " Ann " against a stored "Ann" marks nothing,
        // and a blank field keeps the old name.
        if (!name.isEmpty() && !name.equals(user.getName())) {
            user.setName(name);
            user.setToBeUpdated(true);
        }
        if (serviceMain.getPendingAvatar() != null) {
            user.setAvatarImage(serviceMain.getPendingAvatar(), this);
            user.setAvatarToBeUpdated(true);
            // This is cleared only after setAvatarImage has read it; swapping these lines would
            // store null.
            serviceMain.setPendingAvatar(null);
        }
        serviceMain.syncSettings();
    }

    @Subscribe
    public void responseFromService(CallbackEvent event) {
        switch (event.getRequestType()) {
            case FRONTEND_USER_IMAGE:
                if (event.isOk()) {
                    serviceMain.setPendingAvatar((Bitmap) event.getResult());
                    ImageLoader.loadAvatar(this, serviceMain.getPendingAvatar(), null, avatarView, CalendarConstants.ContactType.USER);
                }
                break;
        }
    }
}
