/*
 * Shows the four-page tutorial in a ViewPager with a tab strip, under a toolbar whose menu moves
 * the user on. Once the backend service is bound, a menu tap checks the "tutorial_shown"
 * preference. On the first tap the key is absent and reads as true, so the method stores false and
 * navigates. Where it goes depends on the service's current user: confirmed users go to the
 * timeline, everyone else goes to registration. Any later tap, once the stored value is false,
 * only runs the default back action.
 */
package com.fenbevan.getapp.ui.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.ui.registration.RegistrationActivity;
import com.fenbevan.getapp.ui.timeline.HomeTimeline;

public class Tutorial extends ServiceBoundActivity {

    SharedPreferences preferences = null;

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;

    private TutorialPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        preferences = getSharedPreferences("com.fenbevan.getapp", MODE_PRIVATE);
        setupViews();
    }

    /**
     * The adapter must be set on the ViewPager before the tab strip is bound to it, because the
     * strip builds its tabs from the pager's adapter.
     */
    public void setupViews() {

        setTitle(getString(R.string.tutorial_title));
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        viewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // An up icon is set, but the up button stays hidden because display is disabled on the
        // next line.
        ab.setHomeAsUpIndicator(R.drawable.getapp_toolbar_close_icon_on);
        ab.setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.tutorial_title);

    }

    /**
     * These overrides only call super, so binding and lifecycle behave exactly as in
     * ServiceBoundActivity.
     */
    @Override
    protected void onServiceBound(){
        super.onServiceBound();
    }

    @Override
    protected void onServiceUnbound(){
        super.onServiceUnbound();
    }

    @Override
    protected void bindToService(){
        super.bindToService();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }


    // 0 opens the timeline, 1 and -1 open the registration
    private int resolveStartTarget() {
        // Needs serviceMain to be non-null. The only caller reaches this method after
        // onOptionsItemSelected has checked that.
        if (serviceMain.getCurrentUser() != null) {
            if (serviceMain.isUserConfirmed()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    private void launchNextScreen() {
        // The key defaults to true, so the first call goes on. After the commit below stores
        // false, every later call ends here and runs the default back action instead of this
        // class's disabled onBackPressed.
        if(!preferences.getBoolean("tutorial_shown", true)) {
            super.onBackPressed();

            return;
        }
        preferences.edit().putBoolean("tutorial_shown", false).commit();

        // resolveStartTarget is evaluated again on each else-if check, so the service is queried
        // up to twice.
        if(resolveStartTarget() == 0) {
            Intent mainIntent = new Intent(this, HomeTimeline.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        } else if(resolveStartTarget() == 1) {
            Intent mainIntent = new Intent(this, RegistrationActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        } else {
            // Without clear flags, this activity stays under the registration screen on the back
            // stack.
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is disabled while the tutorial is shown
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tutorial, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes that menu_tutorial defines at least one item; getItem(0) throws on an empty
        // menu.
        MenuItem skipItem = menu.getItem(0);

        skipItem.setEnabled(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, whatever its id, leads to the next screen once the service is bound.
        if (serviceMain == null) {
            // While the service is unbound, the tap is consumed and nothing happens.
            return true;
        }
        launchNextScreen();

        return super.onOptionsItemSelected(item);
    }



}
