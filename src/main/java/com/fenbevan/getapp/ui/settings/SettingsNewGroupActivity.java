/*
 * Lets the user create a new contact group or edit an existing one: type a name, tick members from
 * the phone contacts, and pick a picture from the camera, the phone gallery or the in-app gallery.
 * onCreate wires the views and listeners, but the contacts, the group being edited and the list of
 * existing groups are only loaded in onServiceBound, so saving depends on the service having been
 * bound. The members live in one list, selectedPersons, which both adapters share. Camera and
 * phone-gallery pictures reach ImageCompressTask through onActivityResult or service events, and
 * the task scales, rotates and shows them. Saving reads the picture back from groupImage or from
 * the image view and hands the group to the service.
 */
package com.fenbevan.getapp.ui.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.cocosw.bottomsheet.BottomSheet;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.touch.PersonAdapter;
import com.fenbevan.getapp.touch.RecyclerItemClickListener;
import com.fenbevan.getapp.ui.event.gallery.GetAppGallery;
import com.fenbevan.getapp.utils.FileUtils;
import com.fenbevan.getapp.utils.ImageLoader;
import com.fenbevan.getapp.utils.bitmap.SampleSizeCalculator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsNewGroupActivity extends ServiceBoundActivity {

    private RecyclerView contactsList;
    private Button saveButton;
    private LinearLayout listLayout;
    private  LinearLayout headerLayout;
    private TextView selectedCountText;
    private Toolbar toolbar;
    private  EditText groupNameEdit;
    /**
     * Set only by updateSaveState. It is true when a name is typed, at least one member is ticked
     * and the picture view has a drawable; only the save button consults it.
     */
    private boolean canSave;
    private ArrayList<Group> groups;
    private ArrayList<Person> persons;
    private PersonAdapter contactsAdapter;
    private PersonAdapter checkedContactsAdapter;
    protected RecyclerView checkedContactsList;
    /**
     * Phone numbers from the "invited" extra. In create mode, contacts whose phone appears here
     * start out ticked.
     */
    public ArrayList<String> invitedPhones;
    private CustomEditText searchEditText;
    /**
     * Taken from the "GroupID" extra. In onServiceBound, null selects create mode and any value
     * selects edit mode.
     */
    private String groupId;
    private ImageView groupPicture;
    /**
     * Bitmap kept for saving. A bitmap from the in-app gallery event sets it, and a finished
     * compression clears it so that save reads the picture from groupPicture instead.
     */
    private Bitmap groupImage;
    private Group group;
    private ProgressDialog progressDialog;
    private boolean isEditMode = false;
    /**
     * Static, so every instance shares it and it outlives this screen. Keys are the contact's list
     * position at the moment it was ticked; entries are removed by value when a member is tapped
     * in the checked list.
     */
    public static Map<Integer, Person> selectedPositions = new LinkedHashMap<>();
    /**
     * The single record of the current members. Both adapters receive this same list instance, so
     * adding or removing here changes both views once they are notified.
     */
    private ArrayList<Person> selectedPersons;
    /**
     * Absolute path of the file made by createImageFile, read back when the camera returns with
     * request code 100.
     */
    private String imagePath = "";
    /**
     * Source picture for ImageCompressTask. It is set before the camera launch on older devices,
     * from the result intent for gallery picks, or from a phone-gallery event.
     */
    private Uri imageUri;
    /**
     * Written in the background by ImageCompressTask and read on the main thread one second after
     * the task finishes.
     */
    private Bitmap compressedBitmap;

    /**
     * Reads the extras, inflates the layout and installs the listeners. Nothing here loads
     * contacts or groups; those arrive in onServiceBound, so handlers that touch persons or groups
     * only work once the service is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("GroupID");

            // A failure while reading the invited list is only logged; invitedPhones then stays
            // null and no contacts are pre-ticked.
            try {
                invitedPhones = extras.getStringArrayList("invited");




    } catch(Exception e) {
        e.printStackTrace();
    }
}
        // Created before the adapters below so that both can be handed the same list instance.
        selectedPersons = new ArrayList<>();
        canSave=false;
        setContentView(R.layout.activity_settings_new_group);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        saveButton=(Button)findViewById(R.id.group_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recomputes canSave from the current name, members and picture instead of relying
                // on an earlier value.
                updateSaveState();

                if (canSave) {
                    if(!isEditMode){
                        // Create mode rejects a name that matches an existing group ignoring case,
                        // so "Team" and "team" clash. groups is filled at the end of
                        // onServiceBound.
                        boolean wasFounded = false;
                        for(Group gr: groups){
                            if(gr.getName().equalsIgnoreCase(groupNameEdit.getText().toString())){
                                wasFounded = true;
                            }
                        }
                        if(wasFounded){
                            Toast.makeText(getApplicationContext(), R.string.existent_group, Toast.LENGTH_SHORT).show();
                        }else{
                            group.setMembers(selectedPersons);
                            group.setName(groupNameEdit.getText().toString());
                            // In create mode, a bitmap picked through the GetApp gallery wins
                            // unless a camera or phone picture replaced it. Otherwise the picture
                            // currently shown is used, whether placeholder or loaded: Glide's
                            // drawable or a plain BitmapDrawable.
                            if(groupImage!=null){
                                group.setImage(groupImage, serviceMain);
                            }else{
                                if(groupPicture.getDrawable().getCurrent() instanceof GlideBitmapDrawable){
                                    groupImage = ((GlideBitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                                }else{
                                    groupImage=((BitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                                }
                                group.setImage(groupImage, serviceMain);
                            }

                            // Hands the group to the service, clears the search filter on the
                            // adapter, then closes the screen.
                            serviceMain.saveGroup(group);
                            contactsAdapter.getFilter().filter("");
                            finish();
                        }
                    }else{
                        // Edit mode skips the duplicate-name check, so the group may keep its own
                        // name, and it takes the picture from whatever the image view shows now.
                        group.setMembers(selectedPersons);
                        group.setName(groupNameEdit.getText().toString());
                        if(groupPicture.getDrawable().getCurrent() instanceof GlideBitmapDrawable){
                            groupImage = ((GlideBitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                        }else{
                            groupImage=((BitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                        }
                        group.setImage(groupImage, serviceMain);

                        serviceMain.saveGroup(group);
                        contactsAdapter.getFilter().filter("");
                        finish();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), R.string.setting_group_create_new_group_mandatory_field, Toast.LENGTH_SHORT).show();
                }
            }
        });
        contactsList = findViewById(R.id.list_contacts);
        contactsList.setLayoutManager(new MyLinearLayoutManager(this));
        contactsAdapter = new PersonAdapter(this);
        contactsAdapter.setCheckedPeople(selectedPersons);
        contactsList.setAdapter(contactsAdapter);
        checkedContactsList = findViewById(R.id.list_checked_contacts);
        checkedContactsList.setLayoutManager(new MyLinearLayoutManager(this));
        checkedContactsAdapter=new PersonAdapter(this);
        checkedContactsAdapter.setCheckedPeople(selectedPersons);

        checkedContactsList.setAdapter(checkedContactsAdapter);
        groupNameEdit = findViewById(R.id.group_name_edit);
        searchEditText=(CustomEditText)findViewById(R.id.edit_text_search);
        headerLayout=findViewById(R.id.titleHeader);
        selectedCountText=(TextView)findViewById(R.id.selectedTextNumber);
        // Focusing the search field slides the header up by its own bottom edge and hides it when
        // the animation ends. Losing focus makes the header visible as the animation starts,
        // slides it toward its top offset and shows the list layout again.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(headerLayout.getVisibility()==View.VISIBLE) {

                        headerLayout.animate()
                                .translationY(-headerLayout.getBottom())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        headerLayout.setVisibility(View.GONE);
                                    }
                                })
                                .setInterpolator(new AccelerateInterpolator()).start();
                    }
                }else {
                    if(headerLayout.getVisibility()==View.GONE) {
                        headerLayout.animate().translationY(headerLayout.getTop())
                                .withStartAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        headerLayout.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setInterpolator(new AccelerateInterpolator()).start();
                    }
                    // listLayout is only assigned further down in onCreate, so this relies on
                    // focus changes happening after that assignment.
                    listLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When text arrives, the contact list is filtered with it and the section holding
                // the ticked members is hidden, so only the matches stay visible.
                if (charSequence != null && !charSequence.equals("")) {
                    contactsAdapter.getFilter().filter(charSequence);
                    listLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Visible by default. The search listeners toggle it and onBackPressed restores it.
        listLayout=(LinearLayout)findViewById(R.id.linearLayout3);
        listLayout.setVisibility(View.VISIBLE);
        // An optional "title" extra prefills the group name; in edit mode onServiceBound
        // overwrites it with the stored name.
        if(getIntent().hasExtra("title") && !getIntent().getStringExtra("title").equals("")){
            groupNameEdit.setText(getIntent().getStringExtra("title"));
        }
        // Tapping the picture opens the source chooser. The chosen image comes back through
        // onActivityResult or responseFromService.
        groupPicture=(ImageView)findViewById(R.id.group_picture);
        groupPicture.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageChooser();
            }
        }));

    }



    /**
     * Offers three picture sources in a bottom sheet. Each phone source launches with its own
     * request code, and onActivityResult uses that code to know where the picture is: 100 for the
     * camera on Android N and later, 2 for the camera on older versions, 300 for the gallery on
     * KitKat and later, 3 for the gallery on older versions.
     */
    public void showImageChooser(){
        new BottomSheet.Builder(this).title("Choose from")
                .sheet(R.menu.buttom_sheet_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case R.id.phone_camera:
                        // Storage permission is requested with code 200, but the camera launches
                        // right away without waiting for the answer.
                        if (ContextCompat.checkSelfPermission(SettingsNewGroupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SettingsNewGroupActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                        }

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // From Android N a plain file URI may not be handed to another app, so the
                        // target file is exposed through a FileProvider whose authority is the
                        // package name plus ".provider". imagePath records where the picture will
                        // land.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                File imageFile = null;
                                try {
                                    imageFile = SettingsNewGroupActivity.this.createImageFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Without a target file the camera is not started.
                                    return;
                                }
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        FileProvider.getUriForFile(SettingsNewGroupActivity.this, getPackageName() + ".provider", imageFile));
                                startActivityForResult(cameraIntent, 100);
                            }
                        }
                        else{
                            // Before N the camera writes to a file URI in the public DCIM folder,
                            // named GETAPP_ plus a yyMMdd_HHmmss stamp. imageUri is stored now so
                            // the result handler does not need the returned intent.
                            Date dateNow=new Date();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
                            long timestamp = dateNow.getTime();
                            String formattedDate = sdf.format(timestamp);
                            Uri uriSavedImage = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"", "GETAPP_"+formattedDate+".png"));
                            imageUri=uriSavedImage;
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                            startActivityForResult(cameraIntent, 2);
                        }
                        break;
                    case R.id.phone_gallery:
                        // On KitKat and later the pick is limited to JPEG and PNG.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            Intent galIntent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            galIntent.setType("image/*");
                            galIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
                            startActivityForResult(galIntent,300);
                        }else{
                            Intent galleryIntent = new Intent();
                            galleryIntent.setType("image/*");
                            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 3);
                        }
                        break;
                    case R.id.getapp_gallery:
                        // The in-app gallery is started with startActivity, so onActivityResult
                        // never sees it. The service is tagged with GROUP_GALLERY before the
                        // launch.
                        Intent galleryIntent2 = new Intent(SettingsNewGroupActivity.this, GetAppGallery.class);
                        serviceMain.setSmsCode("GROUP_GALLERY");
                        startActivity(galleryIntent2);
                        break;
                }
            }
        }).show();
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder. createTempFile adds a unique
     * number after the GETAPP_ stamp prefix, so two shots in the same second still get different
     * files. As a side effect it stores the absolute path in imagePath.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "GETAPP_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Reacts only to code 200, the storage request made before a camera launch, and only to thank
     * the user on a grant. A denial changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Thanks for granting Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs when the service is bound and fills everything that needs it: the contacts, the tap
     * handlers, the group being created or edited, and the list of existing groups used by the
     * duplicate-name check.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        persons = serviceMain.getContacts();

        // Both adapters get selectedPersons as their ticked set; the checked list also uses that
        // same list as its rows.
        contactsAdapter.setPeople(persons);
        contactsAdapter.setCheckedPeople(selectedPersons);
        contactsList.setAdapter(contactsAdapter);

        checkedContactsAdapter.setPeople(selectedPersons);
        checkedContactsAdapter.setCheckedPeople(selectedPersons);
        checkedContactsList.setAdapter(checkedContactsAdapter);
        contactsList.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        MyLinearLayoutManager layoutManager = ((MyLinearLayoutManager) contactsList.getLayoutManager());

                        // Tapping a contact toggles it. The position indexes into persons, and a
                        // newly ticked contact is also recorded in selectedPositions under that
                        // position.
                        if(!selectedPersons.contains(persons.get(position))){
                            selectedPositions.put(position, persons.get(position));
                            selectedPersons.add(persons.get(position));
                        }else{
                            selectedPersons.remove(persons.get(position));
                        }
                        updateSaveState();
                        contactsAdapter.notifyDataSetChanged();
                        checkedContactsAdapter.notifyDataSetChanged();
                        // The counter shows the count followed by the localized word, for example
                        // "3 selected".
                        selectedCountText.setText(selectedPersons.size() + " " + getResources().getString(R.string.selected));
                    }
                })
        );
        checkedContactsList.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Tapping a ticked member removes it from the static map and from the
                        // shared list. The map removal goes by value through its values view.
                        selectedPositions.values().remove(selectedPersons.get(position));
                        selectedPersons.remove(selectedPersons.get(position));
                        updateSaveState();
                        contactsAdapter.notifyDataSetChanged();
                        checkedContactsAdapter.notifyDataSetChanged();
                        selectedCountText.setText(selectedPersons.size() + " " + getResources().getString(R.string.selected));
                    }
                })
        );
        // Create mode makes a fresh Group and pre-ticks each contact whose phone is in
        // invitedPhones.
        if (groupId == null) {
            //new mode
            isEditMode = false;
            group=new Group();
            setTitle("Create Group");
            if(invitedPhones!=null){
                for(Person person : persons){
                    if(invitedPhones.contains(person.getPhone())){
                        selectedPersons.add(person);
                    }
                }
                contactsAdapter.setCheckedPeople(selectedPersons);
                contactsAdapter.notifyDataSetChanged();
                selectedCountText.setText(selectedPersons.size() + " " + getResources().getString(R.string.selected));
            }
        } else {
            //edit mode
            isEditMode=true;
            // Edit mode finds the stored group by building a Group from the id and searching with
            // indexOf, which depends on Group equality. If nothing matches, indexOf yields -1 and
            // get throws.
            ArrayList<Group> groupsFromDb = serviceMain.loadGroups();
            int groupIdx = groupsFromDb.indexOf(new Group(groupId));
            group = groupsFromDb.get(groupIdx);
            groupNameEdit.setText(group.getName());
            // The stored members are copied into the shared list. The group's own member list is
            // replaced only when save calls setMembers.
            selectedPersons.addAll(group.getMembers());
            contactsAdapter.setCheckedPeople(selectedPersons);
            contactsAdapter.notifyDataSetChanged();

            setTitle("Edit Group "+group.getName());
            // Loads the stored picture into the view. A save in edit mode later reads the picture
            // back from there.
            ImageLoader.loadImage(this, group.getImage(),
                    null, groupPicture, CalendarConstants.ContactType.GROUP);
            selectedCountText.setText(selectedPersons.size()+ " " + getResources().getString(R.string.selected));
     }
        // Loaded last. The duplicate-name check in both save paths reads this list.
        groups=serviceMain.loadGroups();
    }


    /**
     * The toolbar add action repeats the save button's logic. Unlike the button, it neither calls
     * updateSaveState nor checks canSave, so the name, members and picture are not tested before
     * saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                if(!isEditMode){
                    boolean wasFounded = false;
                    for(Group gr: groups){
                        if(gr.getName().equalsIgnoreCase(groupNameEdit.getText().toString())){
                            wasFounded = true;
                        }
                    }
                    if(wasFounded){
                        Toast.makeText(this, R.string.existent_group, Toast.LENGTH_SHORT).show();
                        return true;
                    }else{
                        group.setMembers(selectedPersons);
                        group.setName(groupNameEdit.getText().toString());
                        if(groupImage!=null){
                            group.setImage(groupImage, serviceMain);
                        }else{
                            if(groupPicture.getDrawable().getCurrent() instanceof GlideBitmapDrawable){
                                groupImage = ((GlideBitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                            }else{
                                groupImage=((BitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                            }
                            group.setImage(groupImage, serviceMain);
                        }
                        serviceMain.saveGroup(group);
                        contactsAdapter.getFilter().filter("");
                        finish();
                        return true;
                    }
                }else{
                    group.setMembers(selectedPersons);
                    group.setName(groupNameEdit.getText().toString());
                    if(groupPicture.getDrawable().getCurrent() instanceof GlideBitmapDrawable){
                        groupImage = ((GlideBitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                    }else{
                        groupImage=((BitmapDrawable)groupPicture.getDrawable().getCurrent()).getBitmap();
                    }
                    group.setImage(groupImage, serviceMain);
                    serviceMain.saveGroup(group);
                    contactsAdapter.getFilter().filter("");
                    finish();
                    return true;
                }


            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the search filter and closes without saving. The View parameter lets it serve as a
     * click handler.
     */
    public void closeGroups(View view){
        contactsAdapter.getFilter().filter("");
        finish();
    }

    /**
     * Restores the unfiltered list and the list layout before the normal back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed(){
        contactsAdapter.getFilter().filter("");
        listLayout.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    /**
     * Saving is allowed when the name has at least one character, at least one member is ticked
     * and the picture view holds a drawable. The options menu is rebuilt only when this turns
     * true.
     */
    private void updateSaveState() {
        if (groupNameEdit.getText().length() > 0 && selectedPersons.size() > 0 && groupPicture.getDrawable()!=null
                ) {
            canSave = true;
            invalidateOptionsMenu();
        } else {
            canSave = false;
        }
    }

    /**
     * Receives service results through the Otto bus. Insert confirmations close the screen, while
     * the three FRONTEND cases each deliver a picture from one of the sources.
     */
    @Subscribe
    public void responseFromService(CallbackEvent event) {
        switch (event.getRequestType()) {
            case GROUP_INSERT:
                if (event.isOk()) {
                    long id = ((long) event.getResult());
                    finish();
                }
                break;
            case GROUP_MEMBER_INSERT:
                if (event.isOk()) {
                   finish();
                }
                break;
            case FRONTEND_GETAPP_GALLERY:
                if (event.isOk()) {
                    // A String result goes to ImageLoader as a path and leaves groupImage alone. A
                    // Bitmap result is kept in groupImage, so a create-mode save stores it
                    // directly.
                    if (event.getResult() instanceof String) {
                        ImageLoader.loadImage(this, null,
                                event.getResult().toString(), groupPicture, CalendarConstants.ContactType.GROUP);
                    } else {
                    groupImage = (Bitmap) event.getResult();
                    ImageLoader.loadImage(this, groupImage,
                                null, groupPicture, CalendarConstants.ContactType.GROUP);
                    }
                    // Checked straight away, while the picture may still be loading into the view.
                    updateSaveState();
                }
                break;
            case FRONTEND_PHONE_GALLERY:
                if (event.isOk()) {
                    // A String result replaces imageUri. Otherwise the previous imageUri, if there
                    // is one, is compressed again.
                    if (event.getResult() instanceof String) {
                        imageUri = Uri.parse((String) event.getResult());
                    }
                    if (imageUri != null) {
                        new SettingsNewGroupActivity.ImageCompressTask().execute();
                    }
                    updateSaveState();
                }
                break;
            case FRONTEND_USER_IMAGE:
                if (event.isOk()) {
                    // Only displays the bitmap. groupImage is not set, so a save reads the picture
                    // from the view.
                    ImageLoader.loadImage(this, (Bitmap) event.getResult(),
                            null, groupPicture, CalendarConstants.ContactType.GROUP);
                    updateSaveState();
                }
                break;

        }
    }

    /**
     * Turns each request code from showImageChooser into an imageUri and starts ImageCompressTask.
     * Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // imagePath is a bare path, so the parsed URI has no scheme and ImageCompressTask
                // uses its getPath branch.
                imageUri=Uri.parse(imagePath);
                new SettingsNewGroupActivity.ImageCompressTask().execute();
            }
        }
        else if (requestCode == 2) {
                // The older camera wrote to the imageUri set before launch, so the task runs
                // whether or not data is present.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        new SettingsNewGroupActivity.ImageCompressTask().execute();
                    } else {
                        new SettingsNewGroupActivity.ImageCompressTask().execute();
                    }
                }
        } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    // FileUtils resolves the picked URI to a file path, which is then wrapped back
                    // into a file URI.
                    String fixPath = FileUtils.getFilePathFromUri(getApplicationContext(), data.getData());
                    imageUri = Uri.fromFile(new File(fixPath));
                    new SettingsNewGroupActivity.ImageCompressTask().execute();
                }

        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                imageUri = data.getData();
                Cursor cursor = null;
                try
                {
                    String[] proj = { MediaStore.Images.Media.DATA };
                    // The content URI is turned into a file path through the DATA column. If this
                    // fails (null cursor, missing column), imageUri keeps the content URI and
                    // the task resolves it itself.
                    cursor = getContentResolver().query(imageUri,  proj, null, null, null);
                    cursor.moveToFirst();
                    String absolutePathOfImage = cursor.getString(cursor.getColumnIndex(proj[0]));
                    imageUri = Uri.fromFile(new File(absolutePathOfImage));
                    cursor.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // Runs for every RESULT_OK, whether or not the path lookup above succeeded.
                new SettingsNewGroupActivity.ImageCompressTask().execute();
            }
        }

    }

    /**
     * Decodes and scales the chosen picture off the main thread, then shows it. It reads imageUri
     * and writes compressedBitmap, both fields of the activity, so starting a new task replaces
     * what an earlier one will show.
     */
    class ImageCompressTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only one dialog exists at a time; a second task leaves the dialog that is already
            // showing in place.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SettingsNewGroupActivity.this);
                progressDialog.setMessage("Image compression...");
                // The window is non-focusable only around show(). The flag is cleared right after
                // so the dialog can take focus once it is on screen.
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                progressDialog.show();
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.d("FenbeVan", "Image compression");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            compressedBitmap = null;
            try {
                // Picks how to get a file path. A file URI gives its path directly, other schemes
                // such as content are looked up through getPathFromUri, and a scheme-less URI from
                // the camera's imagePath is used as a path.
                if (imageUri.getScheme() != null) {
                    if (imageUri.getScheme().equals("file")) {
                        compressedBitmap = compressImage(imageUri.getPath());
                    } else {
                        compressedBitmap = compressImage(getPathFromUri(getApplicationContext(), imageUri));
                    }
                } else {
                    compressedBitmap = compressImage(imageUri.getPath());
                }
            } catch (Exception e) {
                // If compressImage throws an exception, the picture is decoded at full size from
                // the content resolver stream, with no scaling or rotation. An OutOfMemoryError is
                // not an Exception, so it is not caught here.
                try {
                    InputStream stream = getContentResolver().openInputStream(imageUri);
                    compressedBitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }

            // Success means a bitmap was produced by either path.
            if (compressedBitmap != null) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean compressed) {
            super.onPostExecute(compressed);
            // The dialog reference is cleared only if the dialog was still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (compressed) {
                Log.d("FenbeVan", "Compression successfully!");
                // Clearing groupImage makes a create-mode save read the new picture from
                // groupPicture rather than an earlier gallery bitmap.
                groupImage = null;
                // The bitmap is shown after a one-second delay on the main thread.
                // compressedBitmap is read when the delay ends, not at this point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Bitmap image = compressedBitmap;
                        ImageLoader.loadImage(getApplicationContext(), image,
                                null, groupPicture, CalendarConstants.ContactType.GROUP);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Loads the image at a file path, scales it to fit the limits from resources while keeping its
     * aspect ratio, applies the EXIF rotation and writes a PNG copy to external storage. The
     * caller gets the in-memory bitmap; the path of the written file is not returned.
     */
    public Bitmap compressImage(String imageUri) {

        String filePath = imageUri;
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      max height and width of the compressed image come from resources
        float maxHeight = getResources().getInteger(R.integer.max_height_new_group);
        float maxWidth = getResources().getInteger(R.integer.max_width_new_group);
        float imgRatio = (float) actualWidth/actualHeight;
        float maxRatio = maxWidth/maxHeight;

//      width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A ratio below the limit ratio means the height is the tighter bound. Equal ratios
            // simply take both limits.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

//      setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, actualWidth, actualHeight);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        try {
            // The target canvas has exactly the computed size. If this allocation fails,
            // scaledBitmap stays null.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // outWidth and outHeight now describe the sampled bitmap, so these ratios finish the
        // scaling. For example, a target width of 600 over a sampled width of 1000 gives 0.6.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling around the canvas centre, combined with drawing the bitmap centred on that
        // point, makes the sampled image cover the target exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//      check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // Orientation defaults to 0 when the tag is absent. Values 6, 3 and 8 rotate by 90,
            // 180 and 270 degrees; any other value keeps the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // Rebuilding the bitmap through the matrix swaps width and height in the 90 and 270
            // cases.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream Mok = null;

        // The copy goes under external storage with a second-precision timestamp in its name.
        // Nothing here creates the folder; if opening the stream fails, the error is logged and
        // the bitmap is still returned.
        String filename = Environment.getExternalStorageDirectory().getPath() + File.separator +
                "FenbeVan/Compressed Images/PHOTO_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).
                        format(new Date()) + ".png";

        try {
            Mok = new FileOutputStream(filename);
            // PNG is lossless, so the quality value of 80 has no effect.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 80, Mok);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (Mok != null) {
                try {
                    Mok.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return scaledBitmap;
    }

    /**
     * Reads the DATA column for a URI. Any failure, including a null cursor or a missing column,
     * is swallowed and the initial result is returned. The cursor is closed in every case where
     * one was obtained.
     */
    public String getPathFromUri(Context context, Uri contentURI) {
        Cursor cursor = null;
        String result = "";
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentURI, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }



}
