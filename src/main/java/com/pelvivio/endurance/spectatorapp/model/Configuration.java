/*
 * Turns the locally stored event config into the objects behind the home screen: live bars, tiles,
 * modules, the logo and theme colours. The config is read once in the constructor and is not
 * reloaded. Live bars and tiles of type "module" point by id into the module list, and a module
 * whose class is "link" becomes a Link rather than a Module; entries of type "link" link straight
 * to their target. Building a message live bar records the unread count that
 * isMessageUnreadChanged later compares against.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.xtify.NotificationDBA;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

  public static final String MODULE_TYPE_HOME = "home";
  public static final String MODULE_TYPE_MESSAGE = "message";
  public static final String MODULE_TYPE_PEOPLE = "people";
  public static final String MODULE_TYPE_FAVORITE = "MyFavorite";
  public static final String MODULE = "module";
  public static final String LINK = "link";

  private Context mContext;

  /**
   * Unread message count as of the last message live bar built; stays 0 until one is built.
   */
  private int mMessageUnreadCount;

  private ConfigEntity mConfigEntity;

  public Configuration(Context context) {
    mContext = context;
    mConfigEntity = ConfigurationManager.loadLocalConfig(context);
  }

  /**
   * Type matching ignores case. A "module" live bar with a null target or one that matches no
   * module id is dropped, as is any entry of another type, so the result can be shorter than the
   * config list and is empty when there is no config.
   */
  public List<LiveBar> getLiveBars() {
    List<LiveBar> liveBars = new ArrayList<>();
    if (mConfigEntity != null && mConfigEntity.getLivebars() != null) {
      for (ConfigEntity.LivebarsEntity livebarEntity : mConfigEntity.getLivebars()) {
        LiveBar liveBar = null;
        if (MODULE.equalsIgnoreCase(livebarEntity.getType())) {
          // Stops at the first module whose id equals the target.
          for (ConfigEntity.ModulesEntity moduleEntity : mConfigEntity.getModules()) {
            String target = livebarEntity.getTarget();
            if (target != null && target.equals(moduleEntity.getId())) {
              if (LINK.equalsIgnoreCase(moduleEntity.getClassX())) {
                liveBar = createLinkLiveBar(livebarEntity, moduleEntity);
              } else {
                liveBar = createModuleLiveBar(livebarEntity, moduleEntity);
              }

              liveBars.add(liveBar);
              break;
            }
          }
        } else if (LINK.equalsIgnoreCase(livebarEntity.getType())) {
          liveBar = createLinkLiveBar(livebarEntity);
          liveBars.add(liveBar);
        }
      }
    }

    return liveBars;
  }

  /**
   * The URL comes from the module's params, not from the live bar's target, which here holds a
   * module id.
   */
  private LiveBar<Link> createLinkLiveBar(ConfigEntity.LivebarsEntity livebarEntity,
      ConfigEntity.ModulesEntity moduleEntity) {
    LiveBar<Link> liveBar = new LiveBar<>(livebarEntity);
    liveBar.setTarget(new Link(moduleEntity.getParams().getUrl(), mContext));
    return liveBar;
  }

  private LiveBar<Link> createLinkLiveBar(ConfigEntity.LivebarsEntity livebarEntity) {
    LiveBar<Link> liveBar = new LiveBar<>(livebarEntity);
    liveBar.setTarget(new Link(livebarEntity.getTarget(), mContext));
    return liveBar;
  }

  private LiveBar<Module> createModuleLiveBar(ConfigEntity.LivebarsEntity livebarEntity,
      ConfigEntity.ModulesEntity moduleEntity) {
    int unreadCount = 0;
    // The badge kind is chosen by substring of the lowercased title: "Messages" becomes
    // "messages", which contains "message", so it gets the unread notification count; a title
    // containing "people" gets a flag that is set when any participant or friend is unread.
    String title = livebarEntity.getTitle().toLowerCase();
    if (title.contains(MODULE_TYPE_MESSAGE)) {
      NotificationDBA notificationDBA = new NotificationDBA(mContext);
      unreadCount = notificationDBA.getUnreadNotifCount();
      // Saved so isMessageUnreadChanged can tell whether the badge is stale.
      mMessageUnreadCount = unreadCount;
    }

    boolean hasUnread = false;
    if (title.contains(MODULE_TYPE_PEOPLE)) {
      boolean hasUnreadParticipant = ParticipantManager.hasUnreadParticipant(mContext);
      FriendManager friendManager = new FriendManager(mContext);
      boolean hasUnreadFriends = friendManager.hasUnreadFriend();
      hasUnread = hasUnreadParticipant || hasUnreadFriends;
    }

    Module module = createModule(moduleEntity, livebarEntity.getTitle());
    // For titles containing neither word, unreadCount stays 0 and hasUnread stays false.
    LiveBar<Module> liveBar = new LiveBar<>(livebarEntity, unreadCount, hasUnread);
    liveBar.setTarget(module);

    return liveBar;
  }

  /**
   * Same matching as getLiveBars: "module" tiles resolve through the first module with the target
   * id, "link" tiles link to their target, and other or unmatched entries are skipped.
   */
  public List<Tile> getTiles() {
    List<Tile> tiles = new ArrayList<>();
    if (mConfigEntity != null && mConfigEntity.getTiles() != null) {
      for (ConfigEntity.TilesEntity tileEntity : mConfigEntity.getTiles()) {
        Tile tile = null;
        if (MODULE.equalsIgnoreCase(tileEntity.getType())) {
          Module module;
          for (ConfigEntity.ModulesEntity moduleEntity : mConfigEntity.getModules()) {
            String target = tileEntity.getTarget();
            if (target != null && target.equals(moduleEntity.getId())) {
              if (LINK.equalsIgnoreCase(moduleEntity.getClassX())) {
                tile = new Tile<Link>(tileEntity);
                tile.setTarget(new Link(moduleEntity.getParams().getUrl(), mContext));
                tiles.add(tile);
              } else {
                module = createModule(moduleEntity, tileEntity.getTitle());
                tile = new Tile<Module>(tileEntity);
                tile.setTarget(module);
                tiles.add(tile);
              }
              break;
            }
          }
        } else if (LINK.equalsIgnoreCase(tileEntity.getType())) {
          tile = new Tile<Link>(tileEntity);
          tile.setTarget(new Link(tileEntity.getTarget(), mContext));
          tiles.add(tile);
        }
      }
    }

    return tiles;
  }

  /**
   * The caller's title is used, upper-cased, only when the module has none of its own: a module
   * with an empty title built for a tile titled "Results" ends up titled "RESULTS".
   */
  private Module createModule(ConfigEntity.ModulesEntity moduleEntity, String title) {
    Module module = new Module(moduleEntity, mContext);
    if (TextUtils.isEmpty(module.getTitle()) && !TextUtils.isEmpty(title)) {
      module.setTitle(title.toUpperCase());
    }
    return module;
  }

  public String getLogoUrl() {
    String logo = null;
    if (mConfigEntity != null && mConfigEntity.getTheme() != null) {
      logo = mConfigEntity.getTheme().getLogo();
    }

    return logo;
  }

  /**
   * Any failure, such as no config, no theme or a colour string that Color.parseColor rejects,
   * falls back to the default primary colour resource; a value like "#FF0000" parses.
   */
  public int getPrimaryColor() {
    int primaryColor;
    try {
      primaryColor = Color.parseColor(mConfigEntity.getTheme().getColorStyle());
    } catch (Exception e) {
      primaryColor = mContext.getResources().getColor(R.color.default_color_primary);
    }

    return primaryColor;
  }

  /**
   * Reads the current count from the notification store on every call; before any message live bar
   * is built, the result is true whenever that count is not 0.
   */
  public boolean isMessageUnreadChanged() {
    NotificationDBA notificationDBA = new NotificationDBA(mContext);
    int unreadCount = notificationDBA.getUnreadNotifCount();

    return unreadCount != mMessageUnreadCount;
  }

  public static int getThemeColor(Context context) {
    return ConfigurationManager.getThemeColor(context);
  }

  public static int getFontColor(Context context) {
    return ConfigurationManager.getFontColor(context);
  }

  public static boolean isEnableCourseTracking(Context context) {
    return ConfigurationManager.isEnableCourseTracking(context);
  }

  /**
   * Matches on module class, not id. The loop has no break, so the last matching module is
   * returned. The empty title means only the module's own title is used. Null without a config.
   */
  public Module getModuleByName(String moduleName) {
    Module module = null;
    if (!TextUtils.isEmpty(moduleName) && mConfigEntity != null) {
      for (ConfigEntity.ModulesEntity moduleEntity : mConfigEntity.getModules()) {
        if (moduleName.equalsIgnoreCase(moduleEntity.getClassX())) {
          module = createModule(moduleEntity, "");
        }
      }
    }

    return module;
  }

  /**
   * The event name is the title of the first "home" module. The app name is used when there is
   * none, or no stored config.
   */
  public static String getEventName(Context context) {
    String eventName;
    ConfigEntity config = ConfigurationManager.loadLocalConfig(context);
    List<ConfigEntity.ModulesEntity> moduleList =
        config != null ? config.getModules() : new ArrayList<ConfigEntity.ModulesEntity>();
    for (ConfigEntity.ModulesEntity moduleEntity : moduleList) {
      if (MODULE_TYPE_HOME.equalsIgnoreCase(moduleEntity.getClassX())) {
        eventName = moduleEntity.getParams().getTitle();
        return eventName;
      }
    }

    eventName = context.getString(R.string.app_name);

    return eventName;
  }

}
