/*
 * Backs the screen chooser list, where row 0 is the device running the app, the next rows are the
 * known screens, and the last row starts pairing with a new screen. Screens come in one type at a
 * time through addItemIfNotThere, setItems or resetItems, which rebuild the flat screens list from
 * screensByType. setAvailableScreens and setSelected supply the availability labels and the
 * selection mark that getView draws. A tap goes to onItemClick, which starts an SSDP launch
 * through the launcher service, selects a screen or this device, offers removal of an unavailable
 * screen, or opens pairing. A long tap on a cloud screen offers share or remove.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.ytremote.C;
import com.google.android.ytremote.PairWithScreenActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.ShareScreenActivity;
import com.google.android.ytremote.backend.logic.LauncherService;
import com.google.android.ytremote.backend.logic.LauncherService.OnLauncherStartResult;
import com.google.android.ytremote.backend.logic.LauncherService.OnLauncherStartResult.LauncherStartResult;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.Analytics.Event;
import com.google.android.ytremote.model.Screen.Type;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.util.PlatformChooser;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ListAdapter for the items in the Screen chooser dialog.
 */
public class ScreenAdapter extends BaseAdapter
    implements OnItemClickListener, OnItemLongClickListener {
  /**
   * Callbacks through which the host acts on the user's choice; the adapter itself only records
   * the choice in currentScreen before calling them.
   */
  public static interface Listener {
    void onSelectScreen(ScreenInfo screenInfo);

    void onSelectThisDevice();

    void onRemoveScreen(ScreenInfo screenInfo);
  }

  // dialog ids managed by the hosting activity
  private static final int PICK_SCREEN_DIALOG = 1002;
  /**
   * These ids belong to dialogs the hosting activity creates, and the adapter only shows and
   * dismisses them through showDialog and dismissDialog, so they must match the ids the activity
   * handles.
   */
  private static final int WAKE_SCREEN_DIALOG = 1018;

  private final Activity activity;
  private final Listener listener;
  private final LayoutInflater inflater;

  // maps of added Screens by type
  private final Map<Type, List<ScreenInfo>> screensByType;
  /**
   * Concatenation of every list in screensByType, rebuilt by setItems, with row i showing
   * screens.get(i - 1); its order follows HashMap key order, so screens of different types have no
   * fixed order relative to each other.
   */
  private List<ScreenInfo> screens;
  private final Resources resources;
  private final int deviceNamePaddingLeft;
  private final int deviceNamePaddingTop;
  /**
   * Null means this device is the selection: getView shows the check mark on row 0 only when this
   * is null.
   */
  private ScreenInfo currentScreen;
  private final LauncherService launcherService;

  /**
   * A null set counts as no screen available; the reference is kept as given, so later changes to
   * the set show up in the next getView or onItemClick.
   */
  private Set<ScreenInfo> availableScreens;

  private final Analytics analytics;


  public ScreenAdapter(Activity activity, Listener listener, LauncherService launcherService,
      Analytics analytics) {
    this.activity = activity;
    this.listener = listener;
    this.analytics = analytics;
    inflater = activity.getLayoutInflater();
    screensByType = new HashMap<Type, List<ScreenInfo>>();
    screens = Collections.emptyList();
    this.launcherService = launcherService;
    resources = activity.getResources();
    deviceNamePaddingLeft = resources.getDimensionPixelSize(R.dimen.device_name_padding_left);
    deviceNamePaddingTop = resources.getDimensionPixelSize(R.dimen.device_name_padding_top);
  }

  /**
   * Adds a new screen to the screen list.
   *
   * @param screenInfo the new item to add
   */
  public void addItemIfNotThere(ScreenInfo screenInfo) {
    // Duplicates are found with equals, and only within the list of the same type, so an equal
    // screen stored under another type is still added.
    Preconditions.checkNotNull(screenInfo);
    List<ScreenInfo> screens = screensByType.get(screenInfo.getType());
    if (screens != null) {
      for (ScreenInfo si : screens) {
        if (si.equals(screenInfo)) {
          // Already in the list, do not add again
          return;
        }
      }
      // The stored list is copied before the add, and setItems copies again, so lists held in
      // screensByType are never changed in place.
      screens = new ArrayList<ScreenInfo>(screens);
      screens.add(screenInfo);
      setItems(screens, screenInfo.getType());
    } else {
      // Not in the list, add it
      screens = new ArrayList<ScreenInfo>();
      screens.add(screenInfo);
      setItems(screens, screenInfo.getType());
    }
  }

  /**
   * With no screens this returns 2: row 0 is this device and row 1 is the add-screen row.
   */
  @Override
  public int getCount() {
    // +2 for "this device" and "add new screen" entries
    return screens.size() + 2;
  }

  /**
   * With 3 screens, positions 1 to 3 return screens 0 to 2, while positions 0 and 4 return null.
   */
  @Override
  public ScreenInfo getItem(int position) {
    // index 0 contains the "this device" item, so real Screens start at 1
    return (position > 0 && position <= screens.size()) ? screens.get(position - 1) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids follow position, so a row's id changes whenever screens before it are added or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // index 0 contains the "this device" item, so real Screens start at 1
    ScreenInfo screenInfo = (position > 0 && position <= screens.size()) ?
        screens.get(position - 1) : null;
    // holder contains references to the views on the inflated layout
    ViewHolder holder = null;
    // A holder is built once per inflated row and kept as its tag; on reuse only its screen is
    // replaced, which is what onItemClick reads for the tapped row.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.screen_chooser_item, parent, false);
      holder = new ViewHolder(convertView, screenInfo);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      holder.screen = screenInfo;
    }

    // A row whose layout lacks any of these three views is returned without its text or icons set.
    if (holder.deviceNameView != null && holder.deviceIconView != null
        && holder.selectedView != null) {
      // set the device name, and the device icon
      int topPadding = 0;
      // New params on every call, so rules such as CENTER_VERTICAL added for one kind of row do
      // not carry over when the view is recycled for another kind.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);

      lp.addRule(RelativeLayout.LEFT_OF, R.id.selected);
      lp.addRule(RelativeLayout.RIGHT_OF, R.id.device_icon);
      // The label depends on whether the device is judged to be a tablet.
      if (position == 0) {
        if (PlatformChooser.isTabletScreen(activity)) {
          holder.deviceNameView.setText(R.string.this_tablet);
        } else {
          holder.deviceNameView.setText(R.string.this_phone);
        }

        holder.deviceIconView.setImageResource(R.drawable.ic_device_list);
        holder.selectedView.setVisibility(currentScreen == null ? View.VISIBLE : View.INVISIBLE);
        holder.deviceStatusView.setVisibility(View.GONE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
      } else if (position <= screens.size())  {
        holder.deviceNameView.setText(screenInfo.getScreenName());
        holder.selectedView.setVisibility(screenInfo.equals(currentScreen) ? View.VISIBLE
            : View.INVISIBLE);
        // Only cloud screens show availability; screens of any other type always get the normal
        // icon and empty status text.
        if (screenInfo.getType() == Type.LEANBACK_CLOUD) {
          if (availableScreens != null && availableScreens.contains(screenInfo)) {
            holder.deviceIconView.setImageResource(R.drawable.ic_screen_list);
            holder.deviceStatusView.setText(R.string.available);
          } else {
            holder.deviceIconView.setImageResource(R.drawable.ic_screen_disabled);
            holder.deviceStatusView.setText(R.string.not_available);
          }
        } else {
          holder.deviceIconView.setImageResource(R.drawable.ic_screen_list);
          holder.deviceStatusView.setText("");
        }
        holder.deviceStatusView.setVisibility(View.VISIBLE);
        // Screen rows keep top padding so the name sits above the status line, while the other
        // rows use zero top padding and are centered vertically.
        topPadding = deviceNamePaddingTop;
      } else if (position == screens.size() + 1) {
        holder.deviceNameView.setText(R.string.add_screen);
        holder.deviceIconView.setImageResource(R.drawable.ic_list_add_new);
        holder.selectedView.setVisibility(View.INVISIBLE);
        holder.deviceStatusView.setVisibility(View.GONE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
      }
      holder.deviceNameView.setLayoutParams(lp);
      holder.deviceNameView.setPadding(deviceNamePaddingLeft, topPadding,
          deviceNamePaddingLeft, 0);
    }

    return convertView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The tag is the ViewHolder that getView attached, so its screen is the one drawn in this row.
    final ViewHolder holder = (ViewHolder) view.getTag();
    // currentScreen is set only once a screen or this device is actually selected.

    if (holder.screen != null) {
      // SSDP screens skip the availability check and return before the dismissal at the end; the
      // launch callback closes the chooser only when the result is OK.
      if (holder.screen.getType() == Type.LEANBACK_SSDP) {
        launchLeanback(holder.screen);
        return;
      } else {
        // Start watching on selected device
        if (availableScreens != null && availableScreens.contains(holder.screen)) {
          // Reached only when the screen is in availableScreens; with a null set, every tap on a
          // non-SSDP screen goes to the dialog below.
          currentScreen = holder.screen;
          listener.onSelectScreen(holder.screen);
          analytics.trackEvent(Event.SELECT_SCREEN);
        } else {
          // Cancel does nothing and Remove hands the screen to the listener; the chooser itself is
          // still dismissed at the end of this method.
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(holder.screen.getScreenName());
          builder.setMessage(resources.getString(R.string.not_available));
          builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              listener.onRemoveScreen(holder.screen);
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
        }
      }
    } else {
      // Row 0 and the add-screen row are the only rows whose holder has no screen.
      if (position == 0) {
        // Start watching on this device
        currentScreen = null;
        listener.onSelectThisDevice();
        analytics.trackEvent(Event.SELECT_THIS_DEVICE);
      } else if (position > screens.size()) {
        // Any row after the screens is the add-screen row; the pairing result returns to the
        // activity under the ordinal of PAIR_WITH_SCREEN.
        analytics.trackEvent(Event.SELECT_ADD_SCREEN);
        Intent intent = new Intent(activity.getBaseContext(), PairWithScreenActivity.class);
        activity.startActivityForResult(intent, C.request.PAIR_WITH_SCREEN.ordinal());
      }
    }
    // Closes the chooser after every tap except an SSDP launch, including when the unavailable
    // dialog has just been opened on top of it.
    activity.dismissDialog(PICK_SCREEN_DIALOG);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int postion, long id) {
    boolean result = false;
    final ViewHolder holder = (ViewHolder) view.getTag();
    // Only cloud screens get the menu; for every other row this returns false, so the long press
    // is not reported as consumed.
    if (holder.screen != null && holder.screen.getType() == Type.LEANBACK_CLOUD) {
      CharSequence[] items = {resources.getString(R.string.share),
          resources.getString(R.string.remove)};
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(holder.screen.getScreenName());
      builder.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            // Menu indexes follow the items array: 0 is share and 1 is remove.
            switch (item) {
              case 0:
                shareScreen(holder.screen);
                break;
              case 1:
                listener.onRemoveScreen(holder.screen);
                break;
            }
              dialog.dismiss();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
          result = true;
    }

    return result;
  }

  public void resetItems(Type screenType) {
    // Clears only this type's list, leaving its key mapped to an empty list, and keeps the screens
    // of the other types.
    setItems(Collections.<ScreenInfo>emptyList(), screenType);
  }

  public void setAvailableScreens(Set<ScreenInfo> availableScreens) {
    this.availableScreens = availableScreens;
  }

  public void setItems(List<ScreenInfo> screenInfos, Type screenType) {
    Preconditions.checkNotNull(screenInfos);
    // The copy replaces any earlier list for this type before the flat list is rebuilt; with cloud
    // [a, b] and SSDP [c], calling setItems([d], SSDP) yields a, b and d in map key order.
    screensByType.put(screenType, new ArrayList<ScreenInfo>(screenInfos));
    // Reflects the screens updates
    ArrayList<ScreenInfo> screens = new ArrayList<ScreenInfo>();
    for (Type type : screensByType.keySet()) {
      screens.addAll(screensByType.get(type));
    }
    this.screens = screens;
  }

  public void setSelected(ScreenInfo currentScreen) {
    // Passing null marks this device as selected.
    this.currentScreen = currentScreen;
  }

  private void launchLeanback(final ScreenInfo screen) {
    // The wait dialog is shown before the asynchronous start, and the callback dismisses it
    // whatever the result.
    activity.showDialog(WAKE_SCREEN_DIALOG);
    launcherService.asyncStart(screen, new OnLauncherStartResult() {

      @Override
      public void onResult(LauncherStartResult result) {
        activity.dismissDialog(WAKE_SCREEN_DIALOG);
        switch (result) {
          // Only OK selects the screen and closes the chooser; every other result leaves the
          // chooser open so another row can be picked, and NEEDS_INSTALL shows no message.
          case OK:
            Toast.makeText(activity,
                "Playing on screen " + screen.getScreenName(),
                Toast.LENGTH_LONG).show();
            currentScreen = screen;
            listener.onSelectScreen(screen);
            activity.dismissDialog(PICK_SCREEN_DIALOG);
            break;
          case NEEDS_INSTALL:
            break;
          case NOT_FOUND:
            Toast.makeText(activity, "Service not found",
                Toast.LENGTH_LONG).show();
            break;
          case BUSY:
            Toast.makeText(activity, "Service Unavailable",
                Toast.LENGTH_LONG).show();
            break;
          default:
            Toast.makeText(activity, "Service Unavailable, using phone screen instead",
                Toast.LENGTH_LONG).show();
            break;
        }
      }
    });
  }

  private void shareScreen(ScreenInfo screenInfo) {
    Intent intent = new Intent(activity.getBaseContext(), ShareScreenActivity.class);
    // The screen travels as an extra named by the SCREEN_INFO constant, which putExtra accepts
    // only because ScreenInfo is a Parcelable or Serializable type.
    intent.putExtra(IntentData.SCREEN_INFO.toString(), screenInfo);
    activity.startActivity(intent);
  }

  /**
   * Holder of the views in a list item.
   */
  private class ViewHolder {
    /**
     * Views are looked up once per inflated row; screen is the only field that getView rewrites
     * when a row is reused.
     */
    final TextView deviceNameView;
    final ImageView deviceIconView;
    final ImageView selectedView;
    private final TextView deviceStatusView;
    ScreenInfo screen;

    public ViewHolder(View convertView, ScreenInfo screen) {
      deviceNameView = (TextView) convertView.findViewById(R.id.device_name);
      deviceStatusView = (TextView) convertView.findViewById(R.id.device_status);
      deviceIconView = (ImageView) convertView.findViewById(R.id.device_icon);
      selectedView = (ImageView) convertView.findViewById(R.id.selected);
      // Null for row 0 and the add-screen row, which onItemClick uses to tell them apart from
      // screen rows.
      this.screen = screen;
    }
  }
}
