/*
 * Holds four lists of image entries (cover, task, group and avatar), each entry exposing only a
 * base URL; nothing here assigns the fields, so they start null.
 */
package com.fenbevan.getapp.models;

import java.util.ArrayList;

public class Gallery {

    private ArrayList<ImageEntity> cover;
    private ArrayList<ImageEntity> task;
    private ArrayList<ImageEntity> group;
    private ArrayList<ImageEntity> avatar;

    public ArrayList<ImageEntity> getCover() {
        return cover;
    }

    public ArrayList<ImageEntity> getTask() {
        return task;
    }

    public ArrayList<ImageEntity> getGroup() {
        return group;
    }

    public ArrayList<ImageEntity> getAvatar() {
        return avatar;
    }

    /**
     * A single image reference with just its base URL.
     */
    public static class ImageEntity {
        private String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }
    }
}
