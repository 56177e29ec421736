/*
 * Announces the DAAP share and one touch-able service per player on ZeroConf, keeping the
 * announcements in step with the sharing flag, the player set and each player's remotes. Setters
 * record a change and call update, which bumps the touch counter and interrupts the thread. run
 * then wakes, builds the wanted ServerState for each service and compares it with the one it
 * registered last. It unregisters or registers only the ones that differ. cancel makes the next
 * pass the last one, and that pass withdraws every announcement.
 */
package org.alreto.daap;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.alreto.core.ServiceContext;
import org.alreto.player.Player;
import org.alreto.zeroconf.ZCService;
import org.alreto.zeroconf.ZeroConf;

/**
 * The registrar manages the announcing of the share and remote services.
 * 
 */
class ServiceRegistrar
  extends Thread
{
  private final ServiceContext context;
  private final DaapServer server;
  private final int port;
  /**
   * Copy-on-write, so run can iterate while other threads add or remove players.
   */
  private final Set<Player> players;
  private RemoteManager remotemanager;
  private volatile boolean cancelled;
  private volatile boolean sharing;
  /**
   * Counts requested changes; run compares it with the last value it saw to decide whether to
   * wait.
   */
  private volatile int touch;

  ServiceRegistrar(DaapServer server, InetSocketAddress address)
  {
    super("alreTo-"+server.getContext().getServiceName()+"-ServiceRegistrar");
    this.server = server;
    this.port = address.getPort();
    this.context = server.getContext();
    this.players = new CopyOnWriteArraySet<Player>();
  }

  void setRemoteManager(RemoteManager manager)
  {
    this.remotemanager = manager;
  }

  void addPlayer(Player player)
  {
    players.add(player);
    update();
  }

  void removePlayer(Player player)
  {
    players.remove(player);
    update();
  }

  void setSharing(boolean state)
  {
    if (state != sharing)
    {
      sharing = state;
      update();
    }
  }

  synchronized void update()
  {
    // The interrupt, not a notify, ends the wait in run, and the counter lets run notice changes
    // made while it was busy so it can skip the wait.
    touch++;
    interrupt();
  }

  synchronized void cancel()
  {
    touch++;
    cancelled = true;
    interrupt();
  }

  public void run()
  {
    int intouch = touch;
    Set<ServerState> touchablestates = new LinkedHashSet<ServerState>();
    ServerState daapstate = null;
    // A cancel during a pass is seen at its end, so one last pass withdraws every announcement.
    boolean lastpass = false;
    while (!lastpass)
    {
      try 
      {
        synchronized (this)
        {
          // With no change since the last pass, the thread sleeps until interrupted. The catch
          // leaves intouch unchanged, so the next round skips the wait and runs another pass,
          // which changes nothing unless a state differs.
          if (touch == intouch)
          {
            this.wait();
          }
          intouch = touch;
        }
      }
      catch (InterruptedException x)
      {
        // Ignore
      }
      lastpass = cancelled;
      // Without a ZeroConf service the pass does nothing, and the recorded states stay as they
      // were.
      ZeroConf zeroconf = context.getService(ZeroConf.class);
      if (zeroconf != null)
      {
        // Check if zeroconf DAAP service state has changed. Change zeroconf presence accordingly.
        ServerState newstate = lastpass ? null : getDaapInstance();
        // Covers both directions: null to a state registers, a state to null unregisters, and a
        // change of properties does both.
        if (newstate==null ? daapstate!=null : !newstate.equals(daapstate))
        {
          if (daapstate != null)
          {
            context.debug("Stopping daap service \""+daapstate+"\"");
            daapstate.unregister();
          }
          if (newstate != null)
          {
            context.debug("Starting daap service \""+newstate+"\"");
            newstate.register(zeroconf, "_daap._tcp");
          }
          daapstate = newstate;
        }
        
        // Remove zeroconf touch-able services that no longer need advertising
        for (Iterator<ServerState> it = touchablestates.iterator(); it.hasNext();)
        {
          ServerState oldstate = it.next();
          // A touchable announcement is withdrawn on the last pass, when its player was removed or
          // has no remotes, or when its properties changed. The loop below then adds the new form.
          newstate = lastpass || !players.contains(oldstate.player) ? null : getTouchableInstance(oldstate.player);
          if (!oldstate.equals(newstate))
          {
            context.debug("Stopping touchable service \""+oldstate+"\"");
            oldstate.unregister();
            it.remove();
          }
        }
        
        // Add zeroconf touch-able services that has become active
        if (!lastpass)
        {
          for (Iterator<Player> it = players.iterator(); it.hasNext();)
          {
            Player player = it.next();
            if (player != null)
            {
              newstate = getTouchableInstance(player);
              if (newstate != null)
              {
                // add returns false when an equal state with the same id and properties is already
                // registered, so unchanged players are not announced twice.
                if (touchablestates.add(newstate))
                {
                  context.debug("Starting touch-able service \""+newstate+"\"");
                  newstate.register(zeroconf, "_touch-able._tcp");
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Upper-case hex padded to 16 digits: 255 gives "FF", and "000000000000000FF" (17 characters)
   * drops its first character to become "00000000000000FF".
   */
  static String hex(long l)
  {
    String v = Long.toHexString(l).toUpperCase();
    return ("000000000000000"+v).substring(v.length()-1);
  }

  private ServerState getDaapInstance()
  {
    if (!sharing)
    {
      return null;
    }
    String dbid = hex(server.getUniqueID());
    ServerState state = new ServerState(context.getServerName(), null);
    state.props.put("txtvers", "1");
    state.props.put("Database ID", dbid);
    state.props.put("Machine ID", dbid);
    state.props.put("dmv", Integer.toString(DaapServer.MPRO_VERSION));
    state.props.put("Version", Integer.toString(DaapServer.APRO_VERSION));
    state.props.put("Media Kinds Shared", "1");
    state.props.put("Machine Name", context.getServerName());
    // Only whether a password exists is advertised, as "1" or "0".
    state.props.put("Password", (server.getPassword() != null ? "1" : "0"));
    return state;
  }

  private ServerState getTouchableInstance(Player player)
  {
    // A player with no remotes yields no state, and so no announcement.
    if (remotemanager.hasRemotes(player))
    {
      String dbid = hex(server.getUniqueID());
      String plid = hex(DaapServer.getUniqueID(player));
      ServerState state = new ServerState(plid, player);
      state.props.put("txtvers", "1");
      state.props.put("DbId", dbid);
      state.props.put("CtlN", player.getDisplayName()+" on "+context.getServerName());
      state.props.put("OSsi", "0xC9");
      state.props.put("DvSv", "2305");
      state.props.put("Ver", "131073");
      state.props.put("DvTy", "iTunes");
      return state;
    }
    return null;
  }

  /**
   * One announcement, wanted or registered; register sets the zeroconf and service fields that
   * unregister later uses.
   */
  private class ServerState
  {
    private final String serviceid;
    private final Player player;
    private ZeroConf zeroconf;
    private ZCService service;
    final Map<String, String> props;
    
    ServerState(String serviceid, Player player)
    {
      this.serviceid = serviceid;
      this.player = player;
      this. props = new LinkedHashMap<String, String>();
    }

    public String toString()
    {
      return player==null ? serviceid : player.getDisplayName();
    }

    /**
     * States are equal when their ids match and their property maps print the same. LinkedHashMap
     * keeps the fixed insertion order, so equal values print alike, and hashCode uses the same
     * strings to fit the LinkedHashSet in run.
     */
    public boolean equals(Object o)
    {
      ServerState s = (ServerState)o;
      return s==null ? false : serviceid.equals(s.serviceid) && props.toString().equals(s.props.toString());
    }

    public int hashCode()
    {
      return serviceid.hashCode() ^ props.toString().hashCode();
    }
    
    void register(ZeroConf zeroconf, String servicetype)
    {
      this.zeroconf = zeroconf;
      service = zeroconf.register(servicetype, serviceid, port, props);
    }
    
    void unregister()
    {
      zeroconf.unregister(service);
    }
  }
}
