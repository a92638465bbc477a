/*
 * Robolectric tests of the registration screen: choosing a country prefix, entering name and
 * phone, requesting the SMS code, typing it and landing on the profile. Each test gets a fresh
 * host and a launched RegistrationActivity from start. The helpers choose, fill and login chain in
 * that order, and login waits until the code panel is shown. Invalid input is checked through the
 * login button's enabled state, field errors and toasts.
 */
package com.fenbevan.getapp.ui.registration;

import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ui.profile.ProfileActivity;
import com.fenbevan.getapp.utils.CountryRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Name, country and phone, then the SMS code, confirm the user and open the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {
    private AppHost host;
    private RegistrationActivity screen;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        screen = host.launch(RegistrationActivity.class);
    }

    @After
    public void stop() {
        host.stop();
    }

    private TextView view(int id) {
        return (TextView) screen.findViewById(id);
    }

    /** Picks the country of this region code in the prefix spinner. */
    private void choose(String region) {
        // Finds the region's country and selects its index in the full country list. If getCountry
        // returns an entry not in that list, indexOf gives -1.
        CountryRepository countries = CountryRepository.getInstance(screen);
        ((Spinner) screen.findViewById(R.id.mPhoneSpinner)).setSelection(countries.getCountries().indexOf(countries.getCountry(region)));
        // Runs pending main-looper work so the effects of the selection, such as the prefix label,
        // show before the next step.
        AppHost.idle();
    }

    /** Fills the login panel with Italy's prefix chosen. */
    private void fill(String name, String phone) {
        choose("IT");
        view(R.id.mNameEdit).setText(name);
        view(R.id.mPhoneEdit).setText(phone);
    }

    /** Sends the filled login panel and waits for the code panel. */
    private void login() throws Exception {
        view(R.id.mLoginBtn).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code panel counts as reached only once it is actually shown.
                return screen.findViewById(R.id.mActivateLayout).isShown();
            }
        });
    }

    @Test
    public void registersConfirmsAndOpensTheProfile() throws Exception {
        // The number is typed with spaces; the stored phone below has none.
        fill("Anna", "333 123 4567");
        assertEquals("+39", view(R.id.phone_prefix_label).getText().toString());
        login();
        view(R.id.button_request).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(screen.getString(R.string.registration_sms_token_sent));
            }
        });
        assertEquals(screen.getString(R.string.registration_sms_token_insert), view(R.id.textViewMessage).getText().toString());

        // The server keeps the code under the national number, without the +39 prefix.
        String code = host.server.smsCode("3331234567");
        view(R.id.mCodeEdit).setText(code);
        view(R.id.mActivateBtn).performClick();
        assertEquals(ProfileActivity.class, host.follow(screen).getClass());
        assertTrue(host.service.isUserConfirmed());
        // The stored phone is the prefix plus the digits with spaces removed: +39 followed by
        // 3331234567.
        assertEquals("+393331234567", host.service.getCurrentUser().getPhone());
        // After confirmation the app holds a token of its own, not the SMS code.
        assertNotEquals(code, host.service.getAuthToken());
    }

    @Test
    public void emptyNameInvalidNumberAndWrongCodeAreRefused() throws Exception {
        fill("", "3331234567");
        // An empty name keeps the login button disabled even with a valid number.
        assertFalse(view(R.id.mLoginBtn).isEnabled());
        fill("Anna", "12345678");
        assertFalse(view(R.id.mLoginBtn).isEnabled());
        // performClick runs the listener even on a disabled view, so the phone check runs and sets
        // the field error.
        view(R.id.mLoginBtn).performClick();
        AppHost.idle();
        assertEquals(screen.getString(R.string.registration_message_wrong_phone_number), view(R.id.mPhoneEdit).getError().toString());

        fill("Anna", "3331234567");
        login();
        // A two-digit code is refused on the device with a field error, before any server call.
        view(R.id.mCodeEdit).setText("12");
        view(R.id.mActivateBtn).performClick();
        AppHost.idle();
        assertEquals(screen.getString(R.string.registration_message_invalid_code), view(R.id.mCodeEdit).getError().toString());
        String code = host.server.smsCode("3331234567");
        // Picks a six-digit code sure to differ from the real one: 111111 when the real code is
        // 000000, and 000000 otherwise.
        view(R.id.mCodeEdit).setText(code.equals("000000") ? "111111" : "000000");
        view(R.id.mActivateBtn).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(screen.getString(R.string.registration_code_wrong));
            }
        });
        // A wrong code leaves the user unconfirmed.
        assertFalse(host.service.isUserConfirmed());
    }

    @Test
    public void aNumberIsCheckedAgainWhenTheCountryChanges() throws Exception {
        // These nine digits are refused with Italy's prefix but accepted once France is chosen,
        // which shows the number is checked again when the country changes.
        fill("Anna", "612345678");
        assertFalse(view(R.id.mLoginBtn).isEnabled());
        choose("FR");
        assertEquals("+33", view(R.id.phone_prefix_label).getText().toString());
        assertTrue(view(R.id.mLoginBtn).isEnabled());
    }
}
