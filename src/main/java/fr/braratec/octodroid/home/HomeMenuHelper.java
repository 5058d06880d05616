/*
 * Runs the home screen's left navigation drawer. The constructor finds its views, fills a table of
 * background icon IDs and registers a one-shot global layout listener. Once views have real
 * widths, onGlobalLayout sizes the tiles, builds the list rows with buildMenuItems and wires every
 * click listener. Taps on tiles and rows mostly post one of the Open or Toggle runnables on the
 * shared Handler, with no delay when the target screen is already showing and 300 ms otherwise,
 * and then close the drawer. The colorize preference is read both when icons are tinted and when
 * rows are built, and a long press on the last row flips it.
 */
package fr.braratec.octodroid.home;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.OctoPrintStatus;
import fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin;
import fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.ContactTool;
import fr.braratec.octodroid.tool.PackagesTool;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;
import java.util.Random;

import unnamed.OpenFullscreenRunnable;
import unnamed.OpenSettingsRunnable;
import unnamed.OpenAboutRunnable;
import unnamed.OpenHelpRunnable;
import unnamed.OpenExtraRunnable;
import unnamed.OpenProfilesRunnable;
import unnamed.OpenAppInfosRunnable;
import unnamed.OpenBadgeRunnable;
import unnamed.OpenUpgradeRunnable;
import unnamed.ToggleFullScreenRunnable;
import unnamed.OpenFilesRunnable;
import unnamed.OpenStreamingRunnable;
import unnamed.OpenCommandsRunnable;
import unnamed.DrawerStateListener;
import unnamed.AnimationRunnable;
import unnamed.MenuAdapter;
import unnamed.MenuItem;

public class HomeMenuHelper extends AbstractHomeHelper implements View.OnClickListener,
                                                                  ViewTreeObserver.OnGlobalLayoutListener,
                                                                  AdapterView.OnItemClickListener,
                                                                  AdapterView.OnItemLongClickListener,
                                                                  OctoPrintStatus
{
    private SharedPreferences preferences;
    /**
     * Created once and reused, so stopAnimation can remove exactly the instance that
     * startAnimation posted.
     */
    private Runnable          animationRunnable = new AnimationRunnable(this);

    /**
     * Bound to the thread that builds the helper. Every delayed open, toggle and animation step is
     * posted on this one Handler.
     */
    private Handler handler = new Handler();

    private Vibration vibration;

    /**
     * Used only for the power row taps in onItemClick. Availability and on/off state for building
     * rows come from Memory instead.
     */
    private PSUPlugin     psuPlugin;
    private TPLinkPlugin tpLinkPlugin;

    private DrawerLayout  drawerLayout;
    private RelativeLayout rootLayout;
    private LinearLayout  menuLayout;
    /**
     * Package-private, unlike most views here, and the target of both item listeners set in
     * onGlobalLayout.
     */
    ListView      menuList;

    /**
     * Stays null until onGlobalLayout runs. The long-press handler calls notifyDataSetChanged on
     * it, but listeners that could trigger that are only attached after it is set.
     */
    MenuAdapter menuAdapter;

    private View headerView;
    private View contactView;
    private View profilesView;
    private View settingsView;

    private ImageView iconOne;
    private ImageView iconTwo;
    private ImageView iconThree;
    private ImageView iconFour;

    private TextView labelOne;
    private TextView labelTwo;
    private TextView labelThree;
    private TextView labelFour;

    private ImageView backgroundImage;
    /**
     * The badge, upgrade, pro and premium views may be absent from the inflated layout, so every
     * use of them is guarded by a null check.
     */
    @Nullable ImageView badgeIcon;
    @Nullable TextView  badgeLabel;
    @Nullable TextView  badgeSubLabel;
    TextView  footerLabel;

    private ViewGroup bottomPanel;

    private ImageView animatedIcon;
    private ImageView secondaryIcon;
    private @Nullable ImageView upgradeIcon;
    private @Nullable ImageView proIcon;
    private @Nullable ImageView premiumIcon;

    /**
     * Filled in the constructor from the home_icons array and read only by shuffleBackground to
     * pick a random background.
     */
    private int[] iconResIds;

    /**
     * Only finds views and prepares data here. Anything that needs measured sizes waits for
     * onGlobalLayout, which the constructor registers.
     */
    public HomeMenuHelper(MainActivity aHomeActivity)
    {
        super(aHomeActivity);

        preferences = PreferencesManager.getDefault(aHomeActivity);

        vibration = new Vibration(aHomeActivity);

        psuPlugin = new PSUPlugin(aHomeActivity);
        tpLinkPlugin = new TPLinkPlugin(aHomeActivity);

        // Views
        drawerLayout = (DrawerLayout)aHomeActivity.findViewById(R.id.drawer_layout);
        rootLayout = (RelativeLayout)aHomeActivity.findViewById(R.id.layout_root);
        menuLayout = (LinearLayout)aHomeActivity.findViewById(R.id.layout_menu);
        menuList = (ListView)aHomeActivity.findViewById(R.id.list_view);

        headerView = aHomeActivity.findViewById(R.id.layout_header);
        contactView = aHomeActivity.findViewById(R.id.layout_contact);
        profilesView = aHomeActivity.findViewById(R.id.layout_profiles);
        settingsView = aHomeActivity.findViewById(R.id.layout_settings);

        iconOne = (ImageView)aHomeActivity.findViewById(R.id.icon_one);
        iconTwo = (ImageView)aHomeActivity.findViewById(R.id.icon_two);
        iconThree = (ImageView)aHomeActivity.findViewById(R.id.icon_three);
        iconFour = (ImageView)aHomeActivity.findViewById(R.id.icon_four);

        labelOne = (TextView)aHomeActivity.findViewById(R.id.label_one);
        labelTwo = (TextView)aHomeActivity.findViewById(R.id.label_two);
        labelThree = (TextView)aHomeActivity.findViewById(R.id.label_three);
        labelFour = (TextView)aHomeActivity.findViewById(R.id.label_four);

        backgroundImage = (ImageView)aHomeActivity.findViewById(R.id.home_menu_image);

        badgeIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_badge_image);
        badgeLabel = (TextView)aHomeActivity.findViewById(R.id.home_menu_badge_label);
        badgeSubLabel = (TextView)aHomeActivity.findViewById(R.id.home_menu_badge_sub_label);
        footerLabel = (TextView)aHomeActivity.findViewById(R.id.home_menu_footer);
        bottomPanel = (ViewGroup)aHomeActivity.findViewById(R.id.bottom_panel);

        animatedIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_icon);
        secondaryIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_fullscreen_icon);
        upgradeIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_upgrade_icon);
        proIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_pro_icon);
        premiumIcon = (ImageView)aHomeActivity.findViewById(R.id.home_menu_premium_icon);

        // Until this listener fires, menuAdapter, the row data and all click listeners are unset.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Init contextual background
        TypedArray icons = getActivity().getResources().obtainTypedArray(R.array.home_icons);

        iconResIds = new int[icons.length()];

        for(int index=0; index<icons.length();index++)
        {
            // An entry that is not a resource reference falls back to ic_printoid_square, so every
            // slot holds a usable drawable ID.
            iconResIds[index] = icons.getResourceId(index, R.drawable.ic_printoid_square);
        }

        // TypedArray must be recycled after use, and the IDs were copied out first so they stay
        // valid.
        icons.recycle();

        // One-time migration. A missing flag reads as true, so the first run turns colorize on and
        // stores false, and later runs skip this block. commit writes synchronously, before the
        // menu reads the value in onGlobalLayout.
        if(preferences.getBoolean("automatically-enable-easter-egg-colorize-menu", true))
        {
            preferences
                .edit()
                .putBoolean("easter-egg-colorize-menu", true)
                .putBoolean("automatically-enable-easter-egg-colorize-menu", false)
                .commit();
        }
    }

    /**
     * Runs once after the first layout pass, when widths are known. It squares the tiles, builds
     * the list, sets the fixed tile icons and labels, tints them, sets the background and attaches
     * every listener.
     */
    @Override
    @SuppressWarnings("deprecation")
    // For OS below JB...
    public void onGlobalLayout()
    {
        // Removes itself before doing any work, so later layout passes, including those caused by
        // the setLayoutParams calls below, do not rerun the setup. Versions before Jelly Bean only
        // have the deprecated method name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        else
        {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        LinearLayout.LayoutParams settingsLayoutParams = (LinearLayout.LayoutParams)settingsView.getLayoutParams();
        // Makes each tile square by copying its measured width into its height. For example, a
        // settings tile 180 px wide becomes 180 px tall.
        settingsLayoutParams.height = settingsView.getWidth();
        settingsView.setLayoutParams(settingsLayoutParams);

        LinearLayout.LayoutParams profilesLayoutParams = (LinearLayout.LayoutParams)profilesView.getLayoutParams();
        profilesLayoutParams.height = profilesView.getWidth();
        profilesView.setLayoutParams(profilesLayoutParams);

        LinearLayout.LayoutParams contactLayoutParams = (LinearLayout.LayoutParams)contactView.getLayoutParams();
        contactLayoutParams.height = contactView.getWidth();
        contactView.setLayoutParams(contactLayoutParams);

        LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams)headerView.getLayoutParams();
        headerLayoutParams.height = headerView.getWidth();
        headerView.setLayoutParams(headerLayoutParams);

        LinearLayout.LayoutParams iconTwoParams = (LinearLayout.LayoutParams)iconTwo.getLayoutParams();
        // Icon heights are 55% of a measured width, truncated by the int cast. For example, a
        // width of 200 px gives 110 px, and 185 px gives 101 px (101.75 truncated).
        iconTwoParams.height = (int)(0.55f * contactView.getWidth());
        iconTwo.setLayoutParams(iconTwoParams);

        LinearLayout.LayoutParams iconThreeParams = (LinearLayout.LayoutParams)iconThree.getLayoutParams();
        iconThreeParams.height = (int)(0.55f * iconThree.getWidth());
        iconThree.setLayoutParams(iconThreeParams);

        LinearLayout.LayoutParams iconFourParams = (LinearLayout.LayoutParams)iconFour.getLayoutParams();
        iconFourParams.height = (int)(0.55f * iconFour.getWidth());
        iconFour.setLayoutParams(iconFourParams);

        LinearLayout.LayoutParams iconOneParams = (LinearLayout.LayoutParams)iconOne.getLayoutParams();
        iconOneParams.height = (int)(0.55f * iconOne.getWidth());
        iconOne.setLayoutParams(iconOneParams);

        // The first build always uses the "Disconnected" status. That leaves the power, files,
        // streaming, about and extra rows disabled and labels the connect row for the server,
        // until a later rebuild passes a real status.
        ArrayList<MenuItem> menuItems =
            buildMenuItems(getActivity().getResources().getConfiguration().orientation,
                           "Disconnected",
                           preferences.getBoolean("easter-egg-colorize-menu", false),
                           Memory.PSUPlugin.psu,
                           Memory.TPLinkPlugin.tpLink);

        menuAdapter = new MenuAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);

        // Created now but only added to the drawer after the icons and background are set up.
        DrawerStateListener drawerStateListener = new DrawerStateListener(this, getActivity(), drawerLayout);

        iconOne.setImageResource(R.drawable.ic_about_white_48dp);
        labelOne.setText(R.string.about);

        iconTwo.setImageResource(R.drawable.ic_assistance_white_48dp);
        labelTwo.setText(R.string.assistance);

        iconThree.setImageResource(R.drawable.ic_help_white_48dp);
        labelThree.setText(R.string.help);

        iconFour.setImageResource(R.drawable.ic_extra_white_48dp);
        labelFour.setText(R.string.extra);

        // Passing true makes the colorize preference choose the tint: the given color when on, a
        // grey text color when off.
        applyIconTint(iconOne, R.color.light_green, true);
        applyIconTint(iconTwo, R.color.light_blue, true);
        applyIconTint(iconThree, R.color.deep_purple, true);
        applyIconTint(iconFour, R.color.amber, true);

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_printoid_square);

        // getDrawable can return null. In that case the background keeps whatever the layout set.
        if(drawable != null)
        {
            // Gets the theme's equivalent of the secondary text color for the current theme index
            // and multiplies it into the drawable.
            int colorEquivalence = ThemeManager.getColorEquivalence(getActivity(), R.color.secondary_text_default_material_dark, AppConfig.getThemeIndex());
            drawable.setColorFilter(colorEquivalence, PorterDuff.Mode.MULTIPLY);
            backgroundImage.setImageDrawable(drawable);
        }

        drawerLayout.addDrawerListener(drawerStateListener);

        // Listener
        menuList.setOnItemClickListener(this);
        menuList.setOnItemLongClickListener(this);

        headerView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        profilesView.setOnClickListener(this);
        contactView.setOnClickListener(this);

        bottomPanel.setOnClickListener(this);

        animatedIcon.setOnClickListener(this);
        secondaryIcon.setOnClickListener(this);

        // These optional views get a listener only when present in the layout.
        if(badgeIcon != null) badgeIcon.setOnClickListener(this);
        if(badgeLabel != null) badgeLabel.setOnClickListener(this);
        if(badgeSubLabel != null) badgeSubLabel.setOnClickListener(this);
        if(upgradeIcon != null) upgradeIcon.setOnClickListener(this);
        if(proIcon != null) proIcon.setOnClickListener(this);
        if(premiumIcon != null) premiumIcon.setOnClickListener(this);

        // onClick compares the clicked view against each field, so every view wired here needs a
        // branch there, or it only closes the drawer.
        footerLabel.setOnClickListener(this);
    }

    public void open()
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    final void closeMenu()
    {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void setEnabled(boolean enabled)
    {
        // When disabled, the drawer is forced shut and cannot be opened by a swipe. When enabled,
        // normal swipe opening is restored.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
    }

    @Override
    public void onClick(View v)
    {
        // Branches are matched by view equality in order. A view matching none still falls through
        // to closeMenu.
        if(v.equals(contactView))
        {
            vibration.normal();
            // Mail contact and the two store shortcuts run at once, without going through the
            // Handler.
            ContactTool.contactByMail(getActivity());
        }
        else if(v.equals(bottomPanel) || v.equals(secondaryIcon) || v.equals(animatedIcon))
        {
            // Delay is 0 ms when the full-screen helper is already showing, otherwise 300 ms. Each
            // later postDelayed follows this same pattern with its own showing flag.
            handler.postDelayed(new OpenFullscreenRunnable(this), getActivity().getActions().mFullScreenHelperShowing ? 0L : 300L);
        }
        else if(v.equals(settingsView))
        {
            handler.postDelayed(new OpenSettingsRunnable(this), getActivity().getActions().mAppSettingsShowing ? 0L : 300L);
        }
        else if(v.equals(profilesView))
        {
            handler.postDelayed(new OpenProfilesRunnable(this), getActivity().getActions().mPrinterProfilesShowing ? 0L : 300L);
        }
        else if(v.equals(headerView) || v.equals(footerLabel))
        {
            // The header and the footer label both lead to the same screen.
            handler.postDelayed(new OpenAppInfosRunnable(this), getActivity().getActions().mMoreToolsShowing ? 0L : 300L);
        }
        else if(v.equals(badgeIcon) || v.equals(badgeLabel) || v.equals(badgeSubLabel))
        {
            vibration.normal();
            handler.postDelayed(new OpenBadgeRunnable(this), getActivity().getActions().mBadgeShowing ? 0L : 300L);
        }
        else if(v.equals(upgradeIcon))
        {
            vibration.normal();
            // Uses the more-tools showing flag for its delay, the same flag the extra row uses.
            handler.postDelayed(new OpenUpgradeRunnable(this), getActivity().getActions().mMoreToolsShowing ? 0L : 300L);
        }
        else if(v.equals(proIcon))
        {
            vibration.normal();
            PackagesTool.startGooglePlayForPrintoidPro(getActivity());
        }
        else if(v.equals(premiumIcon))
        {
            vibration.normal();
            PackagesTool.startGooglePlayForPrintoidPremium(getActivity());
        }

        // Runs after every branch, so the drawer starts closing before any delayed runnable fires.
        closeMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int pos,
                            long id)
    {
        // Disabled rows are ignored and the drawer stays open, because this return skips
        // closeMenu.
        if(!view.isEnabled())
        {
            return;
        }

        if(parent.equals(menuList))
        {
            // This must match the rule buildMenuItems uses to add the power row, since row
            // positions depend on it. The values are read again at tap time, not taken from the
            // built list.
            boolean havePSUPlugin      = Memory.PSUPlugin.psu.isAvailable() && getActivity().getResources().getBoolean(R.bool.includePSUControlFeature);
            // The menu shows a single power entry, the PSU one first
            boolean hasTPLinkPlugin      = !havePSUPlugin && Memory.TPLinkPlugin.tpLink.isAvailable() && getActivity().getResources().getBoolean(R.bool.includeTPLinkSocketsFeature);
            // Evaluates to 0 or 1, because hasTPLinkPlugin is false whenever havePSUPlugin is
            // true. For example, with the PSU row shown, pos 1 is the connect row and pos 8 is
            // extra. With no power row, pos 0 is connect and pos 7 is extra.
            int     posOffset          = (havePSUPlugin ? 1 : 0) + (hasTPLinkPlugin ? 1 : 0);

            if      (havePSUPlugin && pos == 0)
            {
                psuPlugin.togglePSUSafe(getActivity());
            }
            else if (hasTPLinkPlugin && pos == 0)
            {
                tpLinkPlugin.toggleTPLinkSafe(getActivity());
            }
            else if (pos == posOffset)
            {
                // The connect row starts the server connection when Memory reports the server
                // down, and the printer connection otherwise, whatever label the row currently
                // shows.
                if(!Memory.isServerUp())
                {
                    getActivity().getActions().onConnectOctoPrintServerClicked();
                }
                else
                {
                    getActivity().getActions().onConnectPrinterClicked();
                }
            }
            else if(pos == posOffset + 1)
            {
                handler.postDelayed(new ToggleFullScreenRunnable(this), getActivity().getActions().mPrinterShowing ? 0L : 300L);
            }
            else if(pos == posOffset + 2)
            {
                // Here the delay depends on whether the files fragment reports full screen, not on
                // an actions flag.
                handler.postDelayed(new OpenFilesRunnable(this), getActivity().getFragments().getFiles().isFullScreen() ? 0L : 300L);
            }
            else if(pos == posOffset + 3)
            {
                handler.postDelayed(new OpenStreamingRunnable(this), getActivity().getActions().mStreamingShowing ? 0L : 300L);
            }
            else if(pos == posOffset + 4)
            {
                handler.postDelayed(new OpenCommandsRunnable(this), getActivity().getActions().mCommandShowing ? 0L : 300L);
            }
            else if(pos == posOffset + 5)
            {
                handler.postDelayed(new OpenAboutRunnable(this), getActivity().getActions().mAboutShowing ? 0L : 300L);
            }
            else if(pos == posOffset + 6)
            {
                handler.postDelayed(new OpenHelpRunnable(this), getActivity().getActions().mHelpShowing ? 0L : 300L);
            }
            else if(pos == posOffset + 7)
            {
                handler.postDelayed(new OpenExtraRunnable(this), getActivity().getActions().mMoreToolsShowing ? 0L : 300L);
            }
        }

        // Also reached for taps on lists other than menuList, so those still close the drawer.
        closeMenu();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view,
                                   int pos,
                                   long id)
    {
        if(!view.isEnabled())
        {
            // Returning true marks the long press as handled, so a disabled row does nothing at
            // all.
            return true;
        }

        // Only the last row, always extraItem, reacts to a long press. It flips the colorize mode
        // and repaints both the list and the header icons. Disabled rows are still consumed by
        // returning true.
        if(parent.equals(menuList) && pos == parent.getCount() - 1)
        {
            vibration.normal();

            boolean easterEggMode = preferences.getBoolean("easter-egg-colorize-menu", false);
            // Flips the stored flag and commits it synchronously, so the redraw and the tints
            // below read the new value.
            preferences.edit().putBoolean("easter-egg-colorize-menu", !easterEggMode).commit();

            menuAdapter.notifyDataSetChanged();

            // Re-tints the four header tiles with the same colors used in onGlobalLayout, now
            // reflecting the flipped preference.
            applyIconTint(iconOne, R.color.light_green, true);
            applyIconTint(iconTwo, R.color.light_blue, true);
            applyIconTint(iconThree, R.color.deep_purple, true);
            applyIconTint(iconFour, R.color.amber, true);
        }
        else
        {
            // Reports the long press as not handled, so the list treats it as an ordinary press.
            return false;
        }

        return true;
    }

    /**
     * Returns the rows in the fixed order that onItemClick indexes: at most one power row, then
     * connect, full screen, files, streaming, commands, about, help and extra. The power row is
     * the PSU one when available and enabled by resource, otherwise the tpLink one under the same
     * conditions. Each row's enabled, label, icon and selected fields come from the status string,
     * the colorize flag and the activity's current screen flags.
     */
    final ArrayList<MenuItem> buildMenuItems(int orientation, String connectionStatus, boolean easterEggMode, PSUPlugin.PSU aPSU, TPLinkPlugin.TPLink aTPLink)
    {
        ArrayList<MenuItem> allMenuItems = new ArrayList<MenuItem>();

        // The value 9 counts as portrait as well as the platform's portrait constant. Portrait
        // disables the full-screen row for the visualizer and slicer screens.
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT || orientation == 9;

        // Both power items start with the same switch-on label and off icon, and the switch below
        // always overwrites them.
        MenuItem psuItem = new MenuItem(this, R.drawable.menu_power_off, R.color.menu_row_power, R.string.menu_psu_switch_on);
        MenuItem tpLinkItem = new MenuItem(this, R.drawable.menu_power_off, R.color.menu_row_power, R.string.menu_psu_switch_on);
        // The constructor label and icon of connectItem, psuItem and tpLinkItem are always
        // replaced by the first switch. The icons of streamingItem, commandsItem and extraItem are always
        // replaced by the easter egg branch.
        MenuItem connectItem = new MenuItem(this, R.drawable.menu_connect, R.color.menu_row_connect, R.string.menu_connect_printer);
        MenuItem fullScreenItem = new MenuItem(this, R.drawable.menu_full_screen, R.color.menu_row_full_screen, R.string.menu_full_screen);
        MenuItem filesItem = new MenuItem(this, R.drawable.menu_files, R.color.menu_row_files, R.string.menu_files);
        MenuItem streamingItem = new MenuItem(this, R.drawable.menu_streaming_colored, R.color.menu_row_streaming, R.string.menu_streaming);
        MenuItem commandsItem = new MenuItem(this, R.drawable.menu_commands_colored, R.color.menu_row_commands, R.string.menu_commands);
        MenuItem aboutItem = new MenuItem(this, R.drawable.menu_about, R.color.menu_row_about, R.string.menu_about);
        MenuItem helpItem = new MenuItem(this, R.drawable.menu_help, R.color.menu_row_help, R.string.menu_help);
        MenuItem extraItem = new MenuItem(this, R.drawable.menu_extra_colored, R.color.menu_row_extra, R.string.menu_extra);

        // Sets the connect row (connectItem) and the power rows. The power rows show their ON or OFF
        // label and icon from the plug's current state, except when disconnected or the status is
        // unknown, where they are disabled and show the OFF resources.
        switch(connectionStatus)
        {
            case "Connecting":
                connectItem.enabled = false;
                // While connecting, the connect row is disabled and shows the connecting label,
                // while both power rows stay usable.
                connectItem.labelRes = R.string.menu_connecting;
                connectItem.iconRes = R.drawable.menu_connect;

                psuItem.enabled = true;
                // A plug that is on offers the switch-off label and on icon. A plug that is off
                // offers switch-on with the off icon.
                psuItem.labelRes = aPSU.isON() ? R.string.menu_psu_switch_off : R.string.menu_psu_switch_on;
                psuItem.iconRes = aPSU.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                tpLinkItem.enabled = true;
                tpLinkItem.labelRes = aTPLink.isON() ? R.string.menu_tplink_switch_off : R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = aTPLink.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                break;
            case "Printer connection error":
            // "Printer connection error" and "Closed" share a case: the connect row offers a new
            // printer connection.
            case "Closed":
                connectItem.enabled = true;
                connectItem.labelRes = R.string.menu_connect_printer;
                connectItem.iconRes = R.drawable.menu_connect;

                psuItem.enabled = true;
                psuItem.labelRes = aPSU.isON() ? R.string.menu_psu_switch_off : R.string.menu_psu_switch_on;
                psuItem.iconRes = aPSU.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                tpLinkItem.enabled = true;
                tpLinkItem.labelRes = aTPLink.isON() ? R.string.menu_tplink_switch_off : R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = aTPLink.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                break;
            case "Disconnected":
                connectItem.enabled = true;
                // Only while disconnected does the connect row offer a server connection. The
                // power rows are disabled here because the plug state cannot be read.
                connectItem.labelRes = R.string.menu_connect_server;
                connectItem.iconRes = R.drawable.menu_connect;

                psuItem.enabled = false;
                psuItem.labelRes = R.string.menu_psu_switch_on;
                psuItem.iconRes = R.drawable.menu_power_off;

                tpLinkItem.enabled = false;
                tpLinkItem.labelRes = R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = R.drawable.menu_power_off;

                break;
            case "Operational":
            case "Sending file to SD":
                connectItem.enabled = true;
                // While operational, the connect row becomes an enabled disconnect action.
                connectItem.labelRes = R.string.menu_disconnect;
                connectItem.iconRes = R.drawable.menu_disconnect;

                psuItem.enabled = true;
                psuItem.labelRes = aPSU.isON() ? R.string.menu_psu_switch_off : R.string.menu_psu_switch_on;
                psuItem.iconRes = aPSU.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                tpLinkItem.enabled = true;
                tpLinkItem.labelRes = aTPLink.isON() ? R.string.menu_tplink_switch_off : R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = aTPLink.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                break;
            case "Paused":
            case "Printing":
                // While paused or printing, disconnect is shown but disabled, so the connection
                // cannot be dropped mid-print.
                connectItem.enabled = false;
                connectItem.labelRes = R.string.menu_disconnect;
                connectItem.iconRes = R.drawable.menu_disconnect;

                psuItem.enabled = true;
                psuItem.labelRes = aPSU.isON() ? R.string.menu_psu_switch_off : R.string.menu_psu_switch_on;
                psuItem.iconRes = aPSU.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                tpLinkItem.enabled = true;
                tpLinkItem.labelRes = aTPLink.isON() ? R.string.menu_tplink_switch_off : R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = aTPLink.isON() ? R.drawable.menu_power_on : R.drawable.menu_power_off;

                break;
            // Any other status string, including an unexpected one, disables the connect and power
            // rows.
            default:
                connectItem.enabled = false;
                connectItem.labelRes = R.string.menu_connect_printer;
                connectItem.iconRes = R.drawable.menu_connect;

                psuItem.enabled = false;
                psuItem.labelRes = R.string.menu_psu_switch_on;
                psuItem.iconRes = R.drawable.menu_power_off;

                tpLinkItem.enabled = false;
                tpLinkItem.labelRes = R.string.menu_tplink_switch_on;
                tpLinkItem.iconRes = R.drawable.menu_power_off;

                break;
        }

        // Colorize mode picks the colored icons for streaming, commands and extra. Otherwise the
        // plain icons are used.
        if(!easterEggMode)
        {
            streamingItem.iconRes = R.drawable.menu_streaming_plain;
            commandsItem.iconRes = R.drawable.menu_commands_plain;
            extraItem.iconRes = R.drawable.menu_extra_plain;
        }
        else
        {
            streamingItem.iconRes = R.drawable.menu_streaming_colored;
            commandsItem.iconRes = R.drawable.menu_commands_colored;
            extraItem.iconRes = R.drawable.menu_extra_colored;
        }

        // Streaming State
        if(getActivity().getActions().mStreamingShowing)
        {
            // Streaming offers exit when already full screen, otherwise full-screen streaming, and
            // it is allowed in any orientation.
            fullScreenItem.labelRes = getActivity().getFragments().getStreaming().isFullScreen() ? R.string.menu_exit_full_screen : R.string.menu_full_screen_streaming;
            fullScreenItem.enabled = true;
        }
        // RTV State
        else if(getActivity().getActions().mRealTimeVisualizerShowing)
        {
            boolean fullScreen = getActivity().getFragments().getRealTimeVisualizer().isFullScreen();
            fullScreenItem.labelRes = fullScreen ? R.string.menu_exit_full_screen : R.string.menu_full_screen_visualizer;
            // The visualizer can only toggle full screen in landscape.
            fullScreenItem.enabled = !isPortrait;
        }
        // Slicer & Slicer Settings States
        else if(getActivity().getActions().mSlicerShowing || getActivity().getActions().mSlicerEditProfileShowing)
        {
            // Exit is offered when either slicer screen reports full screen.
            fullScreenItem.labelRes = getActivity().getFragments().getSlicer().isFullScreen() || getActivity().getFragments().getSlicerEditProfile().isFullScreen() ? R.string.menu_exit_full_screen : R.string.menu_full_screen_slicer;
            fullScreenItem.enabled = !isPortrait;
        }
        // Others, no RTV
        else if(getActivity().getActions().mCommandShowing ||
                getActivity().getActions().mMoreToolsShowing ||
                getActivity().getActions().mMoreToolsShowing ||
                getActivity().getActions().mBadgeShowing ||
                getActivity().getActions().mOtherToolShowing ||
                getActivity().getActions().mAboutShowing ||
                getActivity().getActions().mAppSettingsShowing ||
                getActivity().getActions().mHelpShowing)
        {
            // These screens have no full-screen mode, so the row is shown with its default label
            // and disabled.
            fullScreenItem.labelRes = R.string.menu_full_screen;
            fullScreenItem.enabled = false;
        }
        // Others
        else
        {
            // Default case: the switcher screen's full-screen state decides between the exit label
            // and the default label.
            fullScreenItem.labelRes = getActivity().getFragments().getSwitcher().isFullScreen() ? R.string.menu_exit_full_screen : R.string.menu_full_screen;
            fullScreenItem.enabled = true;
        }

        // Enables the remaining rows per status. helpItem is never disabled here, and aboutItem
        // stays enabled even for unknown statuses.
        switch(connectionStatus)
        {
            case "Disconnected":
                streamingItem.enabled = false;
                // While disconnected, commands stay available, but files, streaming, about and
                // extra are disabled.
                commandsItem.enabled = true;
                filesItem.enabled = false;
                aboutItem.enabled = false;
                extraItem.enabled = false;
                break;
            case "Printer connection error":
            case "Closed":
            case "Operational":
            case "Sending file to SD":
            case "Paused":
            case "Printing":
                streamingItem.enabled = true;
                commandsItem.enabled = true;
                filesItem.enabled = true;
                aboutItem.enabled = true;
                extraItem.enabled = true;
                break;
            default:
                // For unknown statuses, only about, help, full screen (depending on the current
                // screen) and the connect row's own rule apply.
                streamingItem.enabled = false;
                commandsItem.enabled = false;
                filesItem.enabled = false;
                aboutItem.enabled = true;
                extraItem.enabled = false;
                break;
        }

        // Marks the row of the screen currently showing. The files row counts as selected when the
        // files fragment is full screen.
        streamingItem.selected = getActivity().getActions().mStreamingShowing;
        commandsItem.selected = getActivity().getActions().mCommandShowing;
        filesItem.selected = getActivity().getFragments().getFiles().isFullScreen();
        aboutItem.selected = getActivity().getActions().mAboutShowing;
        helpItem.selected = getActivity().getActions().mHelpShowing;
        extraItem.selected = getActivity().getActions().mMoreToolsShowing;

        // The PSU row takes priority. The tpLink row is added only when no PSU row is added, so at
        // most one power row appears.
        if(aPSU.isAvailable() && getActivity().getResources().getBoolean(R.bool.includePSUControlFeature))
        {
            allMenuItems.add(psuItem);
        }
        else if(aTPLink.isAvailable() && getActivity().getResources().getBoolean(R.bool.includeTPLinkSocketsFeature))
        {
            allMenuItems.add(tpLinkItem);
        }

        allMenuItems.add(connectItem);
        allMenuItems.add(fullScreenItem);
        allMenuItems.add(filesItem);
        allMenuItems.add(streamingItem);
        allMenuItems.add(commandsItem);
        allMenuItems.add(aboutItem);
        allMenuItems.add(helpItem);
        allMenuItems.add(extraItem);

        // Nine rows with a power row, eight without. Either way the extra row is last, which the
        // long-press handler relies on.
        return allMenuItems;
    }

    /**
     * With aEnableIcon true, the colorize preference picks the tint: the given color when on, a
     * light-theme secondary text color when off. With false, the theme's equivalent of grey 400 is
     * used, and aColorRes is ignored.
     */
    private void applyIconTint(@NonNull ImageView aIcon, @ColorRes int aColorRes, boolean aEnableIcon)
    {
        if(aEnableIcon)
        {
            if(preferences.getBoolean("easter-egg-colorize-menu", false))
            {
                // MULTIPLY scales the icon's white pixels to the chosen color and keeps
                // transparent areas transparent.
                aIcon.setColorFilter(ContextCompat.getColor(getActivity(), aColorRes), PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                aIcon.clearColorFilter();
                aIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary_text_default_material_light), PorterDuff.Mode.MULTIPLY);
            }
        }
        else
        {
            int colorEquivalence = ThemeManager.getColorEquivalence(getActivity(), R.color.md_grey_400, AppConfig.getThemeIndex());
            aIcon.setColorFilter(colorEquivalence, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Crossfades the drawer background to a random icon from iconResIds over 800 ms. An empty
     * home_icons array would make nextInt throw, because it needs a positive bound.
     */
    public static void shuffleBackground(HomeMenuHelper aHomeMenuHelper)
    {
        if(aHomeMenuHelper.backgroundImage != null)
        {
            // Random index from 0 to length minus 1. For example, with 5 icons, nextInt(5) gives 0
            // to 4.
            int iconId = aHomeMenuHelper.iconResIds[new Random().nextInt(aHomeMenuHelper.iconResIds.length)];

            Drawable[] layers = new Drawable[2];
            // The current drawable becomes the starting layer. After earlier shuffles, that is the
            // previous TransitionDrawable, so the layers nest.
            layers[0] = aHomeMenuHelper.backgroundImage.getDrawable();

            Drawable newDrawable = ContextCompat.getDrawable(aHomeMenuHelper.getActivity(), iconId);

            if(newDrawable != null)
            {
                int colorEquivalence = ThemeManager.getColorEquivalence(aHomeMenuHelper.getActivity(), R.color.secondary_text_default_material_dark, AppConfig.getThemeIndex());
                // Tinted exactly like the initial background in onGlobalLayout, so shuffled icons
                // match it.
                newDrawable.setColorFilter(colorEquivalence, PorterDuff.Mode.MULTIPLY);

                layers[1] = newDrawable;

                TransitionDrawable drawableSwitch = new TransitionDrawable(layers);

                aHomeMenuHelper.backgroundImage.setImageDrawable(drawableSwitch);

                // The transition fades from layer 0 to layer 1, which ends on the new icon.
                drawableSwitch.startTransition(800);
            }
            else
            {
                // If the chosen icon cannot be loaded, the default square icon is shown without a
                // transition.
                aHomeMenuHelper.backgroundImage.setImageResource(R.drawable.ic_printoid_square);
            }
        }
    }

    public static ImageView getAnimatedIcon(HomeMenuHelper aHomeMenuHelper)
    {
        return aHomeMenuHelper.animatedIcon;
    }

    /**
     * Posts the shared animation runnable for immediate execution. It does nothing when the
     * animated icon view is missing.
     */
    public static void startAnimation(HomeMenuHelper aHomeMenuHelper)
    {
        if(aHomeMenuHelper.animatedIcon != null)
        {
            aHomeMenuHelper.handler.post(aHomeMenuHelper.animationRunnable);
        }
    }

    public static void stopAnimation(HomeMenuHelper aHomeMenuHelper)
    {
        if(aHomeMenuHelper.animatedIcon != null)
        {
            // Removes any pending posts of the runnable before clearing the running view
            // animation, so a queued step cannot restart it.
            aHomeMenuHelper.handler.removeCallbacks(aHomeMenuHelper.animationRunnable);
            aHomeMenuHelper.animatedIcon.clearAnimation();
        }
    }

    public static DrawerLayout getDrawerLayout(HomeMenuHelper aHomeMenuHelper)
    {
        return aHomeMenuHelper.drawerLayout;
    }

    public static LinearLayout getMenuLayout(HomeMenuHelper aHomeMenuHelper)
    {
        return aHomeMenuHelper.menuLayout;
    }

    public static Handler getHandler(HomeMenuHelper aHomeMenuHelper)
    {
        return aHomeMenuHelper.handler;
    }

    public static RelativeLayout getRootLayout(HomeMenuHelper aHomeMenuHelper)
    {
        return aHomeMenuHelper.rootLayout;
    }

    /**
     * Gives code holding a helper access to the private tint logic, with the same preference and
     * theme rules.
     */
    public static void applyIconTintFor(HomeMenuHelper aHomeMenuHelper, ImageView aIcon, @ColorRes int aColorRes, boolean aEnableIcon)
    {
        aHomeMenuHelper.applyIconTint(aIcon, aColorRes, aEnableIcon);
    }
}
