/*
 * Models a named group with an id, a scaled image and a member list, and maps it to and from
 * database rows. toContentValues writes GROUP_LOCAL_UID, NAME and a Base64 GROUP_IMAGE, and
 * fromCursor reads the same three columns back. equals compares ids ignoring case, and hashCode
 * folds case the same way so that equal groups hash alike.
 */
package com.fenbevan.getapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Group {

    private String id;
    private String name;
    private Bitmap image;
    private ArrayList<Person> members;

    public Group() {}

    public Group(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Scales the bitmap so that its longer side is at most the max_pixel_images resource value
     * before storing it, so a Context is needed.
     */
    public void setImage(Bitmap image, Context context) {
        this.image = AppUtils.scaleToMaxSide(image, context.getResources().getInteger(R.integer.max_pixel_images));
    }

    public ArrayList<Person> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Person> members) {
        this.members = members;
    }

    /**
     * Non-null fields become column values, and any column whose value ends up null is dropped so
     * that it is left out of the row.
     */
    public static ContentValues toContentValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("GROUP_LOCAL_UID", group.getId());
        values.put("NAME", group.getName());
        values.put("GROUP_IMAGE", AppUtils.encodeBitmapToBase64(group.image));

        Set<Map.Entry<String, Object>> set = values.valueSet();

        // Keys are gathered first and removed afterwards, so the value set is not changed while it
        // is being iterated.
        ArrayList<String> todelete = new ArrayList<>();
        for (Map.Entry entry: set) {
            if (values.get((String) entry.getKey()) == null)
                todelete.add((String) entry.getKey());
        }

        for (String key: todelete) {
            values.remove(key);
        }

        return values;
    }

    /**
     * The cursor must already be on a row; the stored image goes back through setImage and so is
     * scaled again.
     */
    public static Group fromCursor(Cursor cursor, Context context) {
        Group group = new Group();
        group.setId(cursor.getString(cursor.getColumnIndex("GROUP_LOCAL_UID")));
        group.setName(cursor.getString(cursor.getColumnIndex("NAME")));
        group.setImage(AppUtils.decodeBase64Bitmap(cursor.getString(cursor.getColumnIndex("GROUP_IMAGE"))), context);
        return group;
    }

    public String whereClause() {
        // quotes in the id are doubled so it cannot end the SQL string literal
        String escapedId = getId() == null ? null : getId().replace("'", "''");
        return "GROUP_LOCAL_UID = '" + escapedId + "'";
    }

    /**
     * Two groups with null ids are equal; otherwise ids match ignoring case, so "AB" equals "ab".
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Group)) {
            return false;
        }

        Group other = (Group) o;

        if (other.getId() == null) {
            return this.getId() == null;
        }
        return other.getId().equalsIgnoreCase(this.getId());
    }

    /**
     * Folds each character through upper and then lower case, the same folding equalsIgnoreCase
     * uses, so any two ids that equals accepts give the same hash; for example "Ab" and "aB" both
     * hash as "ab".
     */
    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }
}
