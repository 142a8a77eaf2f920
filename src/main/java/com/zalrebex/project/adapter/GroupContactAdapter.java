/*
 * Shows contacts in a list, each row with an avatar, a name highlighted against the current search
 * key, and a badge icon whose visibility follows a boolean flag on the contact. It extends
 * ContactsAdapter but keeps its own contact list, which update replaces and which getCount,
 * getItem and getView read. Avatars come from a loader keyed by contact identifier, with a default
 * avatar drawable as the fallback. Row views are inflated once and reused through a holder stored
 * as the tag.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.screens.contacts.ContactsListFragment;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.screens.utils.GroupChatViewHolder;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupContactAdapter extends ContactsAdapter {
  private static final String TAG = GroupContactAdapter.class.getCanonicalName();

  private List<Contact> contacts = new ArrayList<Contact>();

  private final Context context;
  private ContactsListFragment listFragment;
  private Resources res;
  private boolean flingingScroll;

  private ContactAvatarAndInitialLoder avatarInitialLoader = null;
  private final LayoutInflater mInflater;

  private String searchKey;

  public GroupContactAdapter(ContactsListFragment listFragment, Context context) {
    super(listFragment, context);
    this.context = context;
    this.mInflater = LayoutInflater.from(context);
    this.listFragment = listFragment;
    this.res = context.getResources();
    avatarInitialLoader = new ContactAvatarAndInitialLoder(context, R.drawable.ic_default_contact_avatar);
  }

  public int getCount() {
    return contacts.size();
  }

  public Object getItem(int position) {
    return contacts.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * Runs a linear search by identifier with equals and returns the first matching index, or -1
   * when no contact matches.
   */
  public int getItemPosition(String identifire) {
    for (int i = 0; i < contacts.size(); i++) {
      if (contacts.get(i).getIdentifire().equals(identifire)) {
        return i;
      }
    }

    return -1;
  }

  public View getView(int position, View view, ViewGroup viewGroup) {
    Contact c = (Contact) getItem(position);

    GroupChatViewHolder groupChatViewHolder = null;

    if (view != null) {
      groupChatViewHolder = (GroupChatViewHolder) view.getTag();

    }

    // A row is inflated when there is no recycled view or when its tag holds no holder.
    if (groupChatViewHolder == null) {
      view = mInflater.inflate(R.layout.group_list_item, null);

      groupChatViewHolder = new GroupChatViewHolder();

      groupChatViewHolder.name = (TextView) view.findViewById(R.id.contact_name);
      groupChatViewHolder.icon = (TextView) view.findViewById(R.id.zangi_icon);
      groupChatViewHolder.avatarIcon = (ImageView) view.findViewById(R.id.avatar_icon);

      // Sizes the avatar from the default chat avatar drawable. The bitmap is decoded at medium
      // density, its pixel size is treated as dp, converted to pixels for this screen, and
      // enlarged by half with integer division. A 40 px wide bitmap on a density 2.0 screen gives
      // 80 px, then 80 * 3 / 2 = 120 px.
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
      Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.chat_default_avatar, opt);
      int w = bmp.getWidth();
      int h = bmp.getHeight();

      float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, res.getDisplayMetrics());
      float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, res.getDisplayMetrics());

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width * 3 / 2, (int) height * 3 / 2);
      groupChatViewHolder.avatarIcon.setLayoutParams(lp);

      view.setTag(groupChatViewHolder);
    }

    // The avatar is requested on every bind, since a recycled row still holds the previous
    // contact's image.
    avatarInitialLoader.loadImage(c.getIdentifire(), groupChatViewHolder.avatarIcon, R.drawable.ic_default_contact_avatar);

    if (c.isZangi()) {
      groupChatViewHolder.icon.setVisibility(View.VISIBLE);
    } else {
      groupChatViewHolder.icon.setVisibility(View.GONE);
    }

    ProjectUtils.highlightText(groupChatViewHolder.name, c.getName(), searchKey, TextView.BufferType.SPANNABLE);

    return view;
  }

  public boolean isFlingingScroll() {
    return flingingScroll;
  }

  public void setFlingingScroll(boolean scroll) {
    this.flingingScroll = scroll;
  }

  public void setSearchKey(String searchKey) {
    this.searchKey = searchKey;
  }

  /**
   * Clears the fling flag and stores the key before swapping the list, so the refresh triggered by
   * update highlights names with the new key.
   */
  public void update(Collection<Contact> _items, String searchKey) {
    this.flingingScroll = false;
    this.searchKey = searchKey;
    update(_items);
  }

  public void update(Collection<Contact> items) {
    if (items == null) {
      return;
    }

    // A List is kept by reference without copying; any other collection is copied into a new
    // ArrayList of the same size. A null collection leaves the current list and the view
    // untouched.
    if (items instanceof List<?>) {
      this.contacts = (List<Contact>) items;
    } else {
      List<Contact> lst = new ArrayList<Contact>(items.size());
      lst.addAll(items);
      this.contacts = lst;
    }
    notifyDataSetChanged();
  }
}
