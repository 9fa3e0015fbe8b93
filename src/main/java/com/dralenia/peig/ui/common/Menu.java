/*
 * Keeps an ordered list of MenuItem entries that callers add to, look up by item id or position,
 * and remove by item id. Each item holds either a title resource id or a literal title, plus an
 * icon resource id, an id and a selected flag.
 */
package com.dralenia.peig.ui.common;

import java.util.ArrayList;

public class Menu {
  private ArrayList<MenuItem> mMenuItems = new ArrayList<>();

  public void add(MenuItem menuItem) {
    mMenuItems.add(menuItem);
  }
  public void add(MenuItem menuItem, int position) {
    mMenuItems.add(position, menuItem);
  }

  public void clear() {
    mMenuItems.clear();
  }

  /**
   * Returns the first item with a matching id, or null when no item has it.
   */
  public MenuItem findItem(int itemId) {
    for (final MenuItem menuItem : mMenuItems) {
      if (menuItem.getItemId() == itemId) {
        return menuItem;
      }
    }
    return null;
  }

  public MenuItem getItem(int position) {
    return mMenuItems.get(position);
  }

  /**
   * Removes every item with the id, not just the first. After a removal the index stays put
   * because later items shift down. For ids [3,5,3], removing 3 leaves [5].
   */
  public void removeItem(int itemId) {
    int i = 0;
    while (i < mMenuItems.size()) {
      if (mMenuItems.get(i).getItemId() == itemId) {
        mMenuItems.remove(i);
        continue;
      }
      i++;
    }
  }

  public int size() {
    return mMenuItems.size();
  }

  public static class MenuItem {
    private String mItemTitle;
    private final int mItemTitleResId;
    private int mIconResId;
    private int mItemId;
    private boolean mSelected = false;

    public int getItemTitleResId() {
      return mItemTitleResId;
    }

    /**
     * Title-resource form: the literal title stays null. The String form below sets the resource
     * id to 0 instead.
     */
    public MenuItem(int itemTitleResId, int iconResId, int itemId, boolean selected) {
      mItemTitleResId = itemTitleResId;
      mItemTitle = null;
      mIconResId = iconResId;
      mItemId = itemId;
      mSelected = selected;
    }
    public MenuItem(String itemTitle, int iconResId, int itemId, boolean selected) {
      mItemTitleResId = 0;
      mItemTitle = itemTitle;
      mIconResId = iconResId;
      mItemId = itemId;
      mSelected = selected;
    }

    public int getIconResId() {
      return mIconResId;
    }

    public void setIconResId(int iconResId) {
      mIconResId = iconResId;
    }

    public int getItemId() {
      return mItemId;
    }

    public void setItemId(int itemId) {
      mItemId = itemId;
    }

    public boolean isSelected() {
      return mSelected;
    }

    public void setSelected(boolean selected) {
      mSelected = selected;
    }

    public String getItemTitle() {
      return mItemTitle;
    }

    public void setItemTitle(String itemTitle) {
      mItemTitle = itemTitle;
    }
  }
}
