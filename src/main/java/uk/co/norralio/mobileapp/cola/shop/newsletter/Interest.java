package uk.co.norralio.mobileapp.cola.shop.newsletter;

/**
 * One interest of the newsletter sign-up, by name, and whether the user has ticked it.
 */
public class Interest {

  private final String mName;
  private boolean mChecked;

  /**
   * The checked flag is mutable so that ticks live on the item itself and survive row recycling.
   */
  public Interest(String name, boolean checked) {
    mName = name;
    mChecked = checked;
  }

  public String getName() {
    return mName;
  }

  public boolean isChecked() {
    return mChecked;
  }

  public void setChecked(boolean checked) {
    mChecked = checked;
  }
}
