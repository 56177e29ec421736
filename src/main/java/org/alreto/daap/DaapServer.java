/*
 * Serves the music library and player control over HTTP. startService takes the database, auth and
 * web service from the context, installs a RootHandler at "/", and starts a RemoteManager and a
 * ServiceRegistrar that hold references to each other. A context listener keeps one PlayerState
 * per running Player and turns DACP serving on while any exist. Handlers find the current
 * session's player through its "guid" session property. Playlists are rebuilt on every lookup,
 * while group lists are cached per filter, and every group gets a 1-based index in one shared
 * list.
 */
package org.alreto.daap;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alreto.auth.Auth;
import org.alreto.core.Listener;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;
import org.alreto.db.Database;
import org.alreto.db.Playlist;
import org.alreto.player.Player;
import org.alreto.web.WebService;

public class DaapServer implements Service
{
    static final int APRO_VERSION=0x30000;
    static final int MPRO_VERSION=0x20000;
    static final int AESV_VERSION=0x30001;

    public DaapServer()
    {
        new DaapField(); // lazy hack to ensure initialized
    }

    public boolean isSharing()
    {
        return sharing;
    }

    /**
     * Pushes the flag to the root handler and the registrar, so it needs both to exist;
     * startService creates them first and calls this as its last step.
     */
    public void setSharing(boolean sharing)
    {
        this.sharing=sharing;
        roothandler.setServeDaap(sharing);
        serviceregistrar.setSharing(sharing);
    }

    long getUniqueID()
    {
        return uniqueid;
    }

    /**
     * Throws instead of returning null, so handlers can use the result directly and a session
     * without a running player fails the request.
     */
    Player getPlayer()
    {
        Session session=Session.getCurrentSession();
        String guid=(String)session.getProperties().get("guid");
        Player player=remotemanager.getPlayer(guid);
        if (player==null)
            throw new IllegalStateException("No player for "+guid);
        return player;
    }

    /**
     * Unlike getPlayer there is no null check: an unknown guid gives a null player, and a
     * ConcurrentHashMap lookup with a null key throws NullPointerException.
     */
    Revision getPlayRevision()
    {
        Session session=Session.getCurrentSession();
        String guid=(String)session.getProperties().get("guid");
        Player player=remotemanager.getPlayer(guid);
        PlayerState state=playerstates.get(player);
        return state.getRevision();
    }

    /**
     * Returns null when the session has no player, so the playlist lookups below just leave the
     * now-playing entry out.
     */
    private DaapPlaylist getNowPlayingPlaylist()
    {
        Session session=Session.getCurrentSession();
        String guid=(String)session.getProperties().get("guid");
        Player player=remotemanager.getPlayer(guid);
        if (player==null)
            return null;
        PlayerState state=playerstates.get(player);
        return state.getPlaylist();
    }


    Revision getUpdateRevision()
    {
        return updaterevision;
    }

    /**
     * Builds a new list on each call: base playlist, music playlist, then one entry per database
     * playlist name in the database's order. Callers may append to it without touching shared
     * state.
     */
    synchronized List<DaapPlaylist> getPlaylists()
    {
        List<DaapPlaylist> out=new ArrayList<DaapPlaylist>();
        out.add(DaapPlaylist.getBasePlaylist(this));
        out.add(DaapPlaylist.getMusicPlaylist(this));

        for (String name: getDatabase().getPlaylists())
        {
            Playlist playlist=getDatabase().getPlaylist(name);
            DaapPlaylist apl=DaapPlaylist.getInstance(this,name,playlist);
            out.add(apl);
        }
        return out;
    }

    /**
     * The first playlist whose index or persistent id equals the number wins, in list order. The
     * session's now-playing playlist is searched last, and only when the session has a player.
     */
    DaapPlaylist getPlaylist(long index)
    {
        List<DaapPlaylist> playlists=getPlaylists();
        DaapPlaylist nowplaying=getNowPlayingPlaylist();
        if (nowplaying!=null)
            playlists.add(nowplaying);

        for (int i=0; i<playlists.size(); i++)
        {
            DaapPlaylist pl=playlists.get(i);
            if (pl.getIndex()==index||pl.getPersistentId()==index)
                return pl;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against each name, with the same search order as the numeric
     * lookup.
     */
    DaapPlaylist getPlaylist(String name)
    {
        List<DaapPlaylist> playlists=getPlaylists();
        DaapPlaylist nowplaying=getNowPlayingPlaylist();
        if (nowplaying!=null)
            playlists.add(nowplaying);

        for (int i=0; i<playlists.size(); i++)
        {
            if (name.equals(playlists.get(i).getName()))
                return playlists.get(i);
        }
        return null;
    }

    /**
     * Builds a filter's group list once and reuses it. The map is keyed by the Playlist object
     * itself, and nothing in this class clears it.
     */
    synchronized List<Group> getGroupList(Playlist filter)
    {
        if (grouplists==null)
            grouplists=new HashMap<Playlist,List<Group>>();
        List<Group> grouplist=grouplists.get(filter);
        if (grouplist==null)
        {
            grouplist=Group.createGroupList(this,filter);
            grouplists.put(filter,grouplist);
        }
        return grouplist;
    }

    /**
     * The index is the list size after adding, so indexes start at 1; the third group added gets
     * index 3 and sits at position 2. The allgroups lock is separate from the lock held by
     * getGroupList, which calls this.
     */
    void addGroup(Group group)
    {
        synchronized (allgroups)
        {
            allgroups.add(group);
            group.setIndex(allgroups.size());
        }
    }

    Group getGroup(int index)
    {
        synchronized (allgroups)
        {
            // Reverses the 1-based numbering; index 0 or one past the last group throws
            // IndexOutOfBoundsException.
            return allgroups.get(index-1);
        }
    }

    String getPassword()
    {
        return password;
    }

    Database getDatabase()
    {
        return database;
    }

    Auth getAuth()
    {
        return auth;
    }

    ServiceRegistrar getServiceRegistrar()
    {
        return serviceregistrar;
    }

    RemoteManager getRemoteManager()
    {
        return remotemanager;
    }

    ServiceContext getServiceContext()
    {
        return context;
    }

    WebService getWebService()
    {
        return webservice;
    }

    String getServerName()
    {
        return context.getServerName();
    }

    public void startService(final ServiceContext context)
    {
        this.context=context;
        database=context.getService(Database.class);
        auth=context.getService(Auth.class);
        // Created before the listener is registered, so player events from that point on have a
        // map to land in.
        playerstates=new ConcurrentHashMap<Player,PlayerState>();
        uniqueid=getUniqueID(this);
        password=context.getProperty("password");

        String port=context.getProperty("port");
        // With a port property the web service is looked up with the filter port='N'; without one
        // the filter passed is null.
        webservice=context.getService(WebService.class,port==null? null:"port='"+port+"'");
        roothandler=new RootHandler(this);
        webservice.setHandler("/",roothandler);

        context.addListener(statelistener=new Listener()
        {
            public void handleEvent(String type, Map properties)
            {
                // Events whose service is neither a Player nor a Database are ignored.
                Service service=(Service)properties.get("service");
                if (service instanceof Player)
                {
                    Player player=(Player)service;
                    if (type.equals("started"))
                    {
                        PlayerState state=new PlayerState(player,DaapServer.this);
                        playerstates.put(player,state);
                        state.start();
                        roothandler.setServeDacp(true);
                    }
                    else
                    if (type.equals("stopped"))
                    {
                        // Expects a "started" event for this player to have come first, since
                        // remove returns null for an unknown player.
                        PlayerState state=playerstates.remove(player);
                        state.stop();
                        // DACP serving stays on while at least one player state remains.
                        roothandler.setServeDacp(!playerstates.isEmpty());
                    }
                    else
                    {
                        // Any other event type for a known player bumps its state; players without
                        // a state are skipped.
                        PlayerState state=playerstates.get(player);
                        if (state!=null)
                            state.bumpPlayer();
                    }
                }
                else
                if (service instanceof Database)
                {
                    // Any Database event, whatever its type, bumps the state of every player.
                    for (Iterator<PlayerState> i=playerstates.values().iterator(); i.hasNext();)
                    {
                        PlayerState state=i.next();
                        state.bumpDatabase();
                    }
                }
            }
        });

        // The update revision is itself a Listener and gets the same context events.
        context.addListener(updaterevision);

        remotemanager=new RemoteManager(context);
        serviceregistrar=new ServiceRegistrar(this,webservice.getAddress());

        // Each helper gets its reference to the other before either is started.
        remotemanager.setServiceRegistrar(serviceregistrar);
        serviceregistrar.setRemoteManager(remotemanager);

        remotemanager.start();
        serviceregistrar.start();

        // Sharing is on by default; only the exact value "false" turns it off.
        setSharing(!"false".equals(context.getProperty("sharing")));
    }

    public void stopService(ServiceContext context)
    {
        auth.logoutSessions(this);
        remotemanager.cancel();
        serviceregistrar.cancel();
        updaterevision.cancel();
        // Stops each state and removes it through the iterator, so the map ends up empty.
        for (Iterator<PlayerState> i=playerstates.values().iterator(); i.hasNext();)
        {
            PlayerState state=i.next();
            state.stop();
            i.remove();
        }
        DaapPlaylist.free(this);
        context.removeListener(statelistener);
        context.removeListener(updaterevision);
        webservice.setHandler("/",null);
    }

    public ServiceContext getContext()
    {
        return context;
    }

    public Map<String,Object> reportState()
    {
        Map<String,Object> map=new LinkedHashMap<String,Object>();
        map.put("sharing",sharing);
        // Only whether a password is set is reported, never its value.
        map.put("password",password!=null);
        map.put("pendingremotes",remotemanager.getPendingRemotes());
        return map;
    }

    /**
     * Hashes the server name and service name, joined by a newline, with MD5 and folds the 16-byte
     * digest into 8 bytes: byte i is XORed into byte position i mod 8, so bytes 0 and 8 combine
     * into the lowest byte. The same pair of names always gives the same id.
     */
    static long getUniqueID(Service service)
    {
        String value=service.getContext().getServerName()+"\n"+service.getContext().getServiceName();
        long out;
        try
        {
            MessageDigest digest=MessageDigest.getInstance("MD5");
            digest.update(value.getBytes("UTF-8"));
            byte[] b=digest.digest();
            out=0;
            for (int i=0; i<b.length; i++)
                out^=((long)(b[i]&0xff))<<((i&7)*8);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // Clearing the top two bits leaves a value from 0 to 2^62-1.
        out&=0x3FFFFFFFFFFFFFFFL; // fit in a signed 64 bit number
        return out;
     }

    public void addRemote(String name, Player player, String pin)
    {
        remotemanager.addRemote(name, player, pin);
    }

    public void removeRemote(String name, Player player)
    {
        remotemanager.removeRemote(name, player);
    }

    /**
     * Volatile because isSharing reads it without a lock.
     */
    private volatile boolean sharing;
    private ServiceContext context;
    private WebService webservice;
    private RemoteManager remotemanager;
    private ServiceRegistrar serviceregistrar;
    private Map<Player,PlayerState> playerstates;
    private Auth auth;
    private Database database;
    private RootHandler roothandler;
    private String password;
    private long uniqueid;
    private Map<Playlist,List<Group>> grouplists;
    /**
     * Shared by every group list; guarded by its own monitor in addGroup and getGroup.
     */
    private List<Group> allgroups=new ArrayList<Group>();
    private Listener statelistener;
    private Revision updaterevision=new Revision(this,2);
}
