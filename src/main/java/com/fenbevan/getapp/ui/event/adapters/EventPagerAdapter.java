/*
 * Backs a two-page gallery, with photos at position 0 and documents at position 1. Both fragments
 * are created in the constructor and handed the service. Titles are read from string resources in
 * the same order. getItem returns the kept fragments and rebuilds one only if its field is null.
 * updateLists pushes new chat lists into those same instances.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.guests.DocumentsGalleryFragment;
import com.fenbevan.getapp.ui.event.guests.PhotosGalleryFragment;

import java.util.ArrayList;

/**
 * This adapter handles the {@link PhotosGalleryFragment} and {@link DocumentsGalleryFragment} shown in the
 * gallery swipe view.
 */
public class EventPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the length of titles and the positions getItem handles.
     */
    protected final int pageCount = 2;
    private PhotosGalleryFragment photoFragment;
    private DocumentsGalleryFragment documentFragment;
    private Context context;
    private String[] titles;
    private ServiceMain service;

    public EventPagerAdapter(FragmentManager fm, Context context, ServiceMain service) {
        super(fm);
        this.service=service;
        this.context=context;
        photoFragment= new PhotosGalleryFragment();
        photoFragment.setService(this.service);
        documentFragment= new DocumentsGalleryFragment();
        documentFragment.setService(this.service);

        // Index 0 is the photo title and index 1 the documents title, matching getItem.
        titles=new String[2];

        titles[0]=this.context.getResources().getString(R.string.event_gallery_fragment_title_photo);
        titles[1]= this.context.getResources().getString(R.string.event_gallery_fragment_title_documents);

    }
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position==0){
            if (photoFragment==null){
                photoFragment= new PhotosGalleryFragment();
                photoFragment.setService(service);
            }
            return photoFragment;
        }
        else if (position==1){
            if (documentFragment==null){
                documentFragment= new DocumentsGalleryFragment();
                documentFragment.setService(service);
            }
            return documentFragment;}
        // Positions other than 0 and 1 give null. getCount keeps the pager asking only for 0 and
        // 1.
        return null;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    /**
     * Passes the image and document chats to their gallery fragments.
     */
    public void updateLists (ArrayList<Chat>images, ArrayList<Chat>docs){

        // An empty list is skipped, so the fragment keeps the chats it already had. A null list
        // throws NullPointerException.
        if (images.size()>0 && photoFragment!=null){

            photoFragment.setChats(images);



        }
        if (docs.size()>0 && documentFragment!=null){

            documentFragment.setChats(docs);

        }
    }



}
