/*
 * Pages through a list of chat attachments in a ViewPager, inflating one zoomable image page per
 * chat. Each page hands ImageLoader a bitmap decoded from the chat's inline bytes when the
 * attachment is a PNG, and only the attachment URL otherwise. Pages are added to and removed from
 * the pager container directly, and the inflated page root returned by instantiateItem is the key
 * object that isViewFromObject compares.
 */
package com.fenbevan.getapp.ui.event.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.customui.TouchImageView;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for showing images in full screen
 */
public class FullScreenPagerAdapter extends PagerAdapter 
{
  // Declare Variables
  private Activity activity;
  /**
   * Held by reference; getCount reads its size on each call.
   */
  private ArrayList<Chat> chats;

  private LayoutInflater inflater;

  public FullScreenPagerAdapter(Activity activity, ArrayList<Chat> chats)
  {
    this.activity = activity;
    this.chats = chats;
  }

  @Override
  public int getCount()
  {
    return chats.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) 
  {
    // The key object is the inflated page root itself, so an identity check matches; the cast
    // assumes the page layout's root is a RelativeLayout.
    return view == ((RelativeLayout) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) 
  {
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
    TouchImageView imgDisplay = (TouchImageView) view.findViewById(R.id.full_screen_image);
    
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    ((ViewPager) container).addView(view);

    // Only "PNG" or "image/png", in any case, takes the inline-bytes path; an "image/jpeg" chat
    // with data still loads by URL alone. The mime type must be non-null whenever data is present.
    if(chats.get(position).getAttachmentData() != null && (chats.get(position).getAttachmentMimeType().equalsIgnoreCase("PNG") || chats.get(position).getAttachmentMimeType().equalsIgnoreCase("image/png")))
    {
      // decodeByteArray returns null for bytes it cannot decode, which leaves ImageLoader with the
      // same null bitmap as the else branch.
      Bitmap bitmap = BitmapFactory.decodeByteArray(chats.get(position).getAttachmentData(), 0, chats.get(position).getAttachmentData().length);

      ImageLoader.loadImage(activity, bitmap, chats.get(position).getAttachmentUrl(), imgDisplay, CalendarConstants.ContactType.GETAPP);
    }
    else
      ImageLoader.loadImage(activity, null, chats.get(position).getAttachmentUrl(), imgDisplay, CalendarConstants.ContactType.GETAPP);


    return view;
  }
  
  public Chat getChat(int position)
  {
    return chats.get(position);
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    ((ViewPager) container).removeView((RelativeLayout) object);
  }
}
