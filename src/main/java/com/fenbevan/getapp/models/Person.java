/*
 * Models a contact or app user, identified by phone number, and converts it to and from SQLite
 * rows. fromCursor reads the text columns, while the avatar bitmap is stored as Base64 in
 * AVATAR_IMAGE and read separately through imageFromCursor. equals and hashCode both treat the
 * phone case-insensitively, which lets list lookups such as Invite.visibleReceiverName find a
 * contact from a Person that holds only a phone.
 */
package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Person {
    @Expose
    private String phone;
    @Expose
    private int idLocale;

    @Expose
    private String fullName;

    @Expose
    private String name;

    @Expose
    private String prefix;

    @Expose
    private String avatarUrl;
    private String avatarPrevieUrl;
    @Expose
    private String langCode;

    private Bitmap avatarImage;

    @Expose
    private boolean toBeUpdated;

    @Expose
    private boolean avatarToBeUpdated;

    public Person() {
    }

    /**
     * Sets only phone, name and prefix; fullName, the avatars and the flags keep their defaults.
     */
    public Person(String phoneNumber, String nickName, String prefix) {
        this.name = nickName;
        this.phone = phoneNumber;
        this.prefix = prefix;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phoneNumber) {
        this.phone = phoneNumber;
    }


    public int getIdLocale() {
        return idLocale;
    }


    public void setIdLocale(int idLocale) {
        this.idLocale = idLocale;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setName(String nickName) {
        this.name = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarPrevieUrl() {
        return avatarPrevieUrl;
    }

    public void setAvatarPrevieUrl(String avatarPrevieUrl) {
        this.avatarPrevieUrl = avatarPrevieUrl;
    }


    public Bitmap getAvatarImage() {
        return this.avatarImage;
    }

    /**
     * A non-null image is scaled down so its longer side fits the max_pixel_images resource, and
     * avatarUrl is cleared to an empty string; context is used only in that case. A null image
     * clears the bitmap but leaves avatarUrl as it was.
     */
    public void setAvatarImage(Bitmap  fullImage, Context context) {
        if (fullImage != null) {
            this.avatarImage = AppUtils.scaleToMaxSide(fullImage, context.getResources().getInteger(R.integer.max_pixel_images));
            setAvatarUrl("");
        } else {
            this.avatarImage = null;
        }
    }

    public boolean isToBeUpdated() {
        return toBeUpdated;
    }

    public void setToBeUpdated(boolean toBeUpdated) {
        this.toBeUpdated = toBeUpdated;
    }

    public boolean isAvatarToBeUpdated() {
        return avatarToBeUpdated;
    }

    public void setAvatarToBeUpdated(boolean avatarToBeUpdated) {
        this.avatarToBeUpdated = avatarToBeUpdated;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    /**
     * Same rule as Invite.isReceiverGetappUser: a non-empty nickname means an app user.
     */
    public boolean isGetappUser() {
        return name != null && !name.isEmpty();
    }

    /**
     * Drops null columns the way Invite does, except the three avatar columns, which are kept so
     * that a null value is written as NULL and clears a stored avatar. PERSON_AB_UID is an int, so
     * it is always written, as 0 when unset.
     */
    public static ContentValues toContentValues(Person person) {
        ContentValues values = new ContentValues();
        values.put("PHONE", person.getPhone());
        values.put("NICKNAME", person.getName());
        values.put("FULLNAME", person.getFullName());
        values.put("PERSON_AB_UID", person.getIdLocale());
        values.put("AVATAR_URL", person.getAvatarUrl());
        values.put("AVATAR_PREVIEW_URL", person.getAvatarPrevieUrl());
        values.put("AVATAR_IMAGE", AppUtils.encodeBitmapToBase64(person.getAvatarImage()));

        Set<Map.Entry<String, Object>> s = values.valueSet();

        ArrayList<String> nullColumns = new ArrayList<>();

        for (Map.Entry<String, Object> entry : s) {
            if (values.get(entry.getKey()) == null) {
                if(!entry.getKey().equalsIgnoreCase("AVATAR_URL") && !entry.getKey().equalsIgnoreCase("AVATAR_PREVIEW_URL") && !entry.getKey().equalsIgnoreCase("AVATAR_IMAGE")) {
                    nullColumns.add(entry.getKey());
                }
            }
        }

        for (String nullColumn : nullColumns) {
            values.remove(nullColumn);
        }

        return values;
    }

    /**
     * Does not read AVATAR_IMAGE, prefix, langCode or the update flags, so those keep their
     * defaults.
     */
    public static Person fromCursor(Cursor cursor) {
        Person person = new Person();

        person.setPhone(cursor.getString(cursor.getColumnIndex("PHONE")));
        person.setIdLocale(cursor.getInt(cursor.getColumnIndex("PERSON_AB_UID")));
        person.setName(cursor.getString(cursor.getColumnIndex("NICKNAME")));
        person.setFullName(cursor.getString(cursor.getColumnIndex("FULLNAME")));
        person.setAvatarUrl(cursor.getString(cursor.getColumnIndex("AVATAR_URL")));
        person.setAvatarPrevieUrl(cursor.getString(cursor.getColumnIndex("AVATAR_PREVIEW_URL")));
        return person;
    }

    public static Bitmap imageFromCursor(Cursor cursor){
        return AppUtils.decodeBase64Bitmap(cursor.getString(cursor.getColumnIndex("AVATAR_IMAGE")));
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean sameFlag = false;

        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof Person))
        {
            return false;
        }
        // Phones compare ignoring case. The other person's phone must be non-null because
        // equalsIgnoreCase is called on it, while a null phone on this person just gives false.
        if (((Person) obj).getPhone().equalsIgnoreCase(this.getPhone()))
        {
            sameFlag = true;
        }

        return sameFlag;
    }

    @Override
    public int hashCode()
    {
        // Folds each character to lower case so that phones equal under equalsIgnoreCase hash
        // alike, and a null phone hashes to 0. For the phone 12 the hash is 31 * 49 + 50 = 1569.
        int hash = 0;
        if (phone != null)
        {
            for (int i = 0; i < phone.length(); i++)
            {
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(phone.charAt(i)));
            }
        }
        return hash;
    }
}
