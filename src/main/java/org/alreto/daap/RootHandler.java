/*
 * Routes each DAAP or DACP web request to a handler chosen by its path. handle cuts the database,
 * item, group or container ids out of the path, stores them as request parameters, and looks up
 * what is left in the route map. The constructor fills the fixed routes, and setServeDaap and
 * setServeDacp add or drop optional groups. Before a handler runs, the session named by session-id
 * is made current and headers are set, and a password or session check may answer 401 or 503
 * instead.
 */
package org.alreto.daap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alreto.core.ServiceContext;
import org.alreto.core.Session;
import org.alreto.core.util.Base64;
import org.alreto.web.WebConnection;
import org.alreto.web.WebHandler;

class RootHandler implements WebHandler
{
  /**
   * Keys are paths with the id segments already removed by handle, so one entry serves every
   * database, item, group or container id.
   */
  private final Map<String, AbstractHandler> map = new HashMap<String, AbstractHandler>();
  private final DaapServer daap;
  private final ServiceContext context;
  /**
   * Record whether the optional route groups are in map, so the setters add or remove them only
   * when the requested state differs.
   */
  private boolean servedacp;
  private boolean servedaap;

  RootHandler(DaapServer daap)
  {
    this.daap = daap;
    context = daap.getServiceContext();
    
    map.put("/server-info", new HandlerServerInfo());
    map.put("/login", new HandlerLogin());
    map.put("/logout", new HandlerLogout());
    map.put("/databases/items", new HandlerItems());

    // This control route is registered here, so setServeDacp(false) leaves it in place.
    map.put("/ctrl-int/setspeakers", new HandlerSetProperty());
    map.put("/update", new HandlerUpdate());
    map.put("/databases", new HandlerDatabases());
    map.put("/databases/containers", new HandlerContainers());
    map.put("/databases/containers/items", new HandlerContainerItems());
    // The trailing slash marks a single item: handle turns "/databases/1/items/5.mp3" into
    // "/databases/items/", while "/databases/1/items" becomes "/databases/items" and reaches
    // HandlerItems.
    map.put("/databases/items/", new HandlerSong());
    map.put("/databases/browse/artists", new HandlerBrowse());
    map.put("/databases/browse/albums", new HandlerBrowse());
    map.put("/databases/browse/genres", new HandlerBrowse());
    map.put("/databases/browse/composers", new HandlerBrowse());
    map.put("/databases/groups", new HandlerGroups());
    map.put("/databases/groups/extra_data/artwork", new HandlerGroupArtwork());
    map.put("/databases/items/extra_data/artwork", new HandlerItemArtwork());
    map.put("/databases/edit", new HandlerEdit());
    map.put("/databases/containers/edit", new HandlerContainerEdit());
  }

  void setServeDaap(boolean serve)
  {
    if (servedaap != serve)
    {
      if (serve)
      {
        map.put("/content-codes", new HandlerContentCodes());
      }
      else
      {
        map.remove("/content-codes");
      }
      servedaap = serve;
    }
  }

  void setServeDacp(boolean serve)
  {
    if (servedacp != serve)
    {
      if (serve)
      {
        map.put("/ctrl-int", new HandlerCtrlInt());
        map.put("/ctrl-int/cue", new HandlerCue());
        map.put("/ctrl-int/playstatusupdate", new HandlerPlayStatusUpdate());
        map.put("/ctrl-int/playspec", new HandlerPlaySpec());
        map.put("/ctrl-int/getproperty", new HandlerGetProperty());
        map.put("/ctrl-int/getspeakers", new HandlerGetSpeakers());
        map.put("/ctrl-int/nextitem", new HandlerNextItem());
        map.put("/ctrl-int/nowplayingartwork", new HandlerNowPlayingArtwork());
        map.put("/ctrl-int/pause", new HandlerPause());
        // playpause reuses the HandlerPause type and previtem the HandlerNextItem type, each key
        // with its own instance.
        map.put("/ctrl-int/playpause", new HandlerPause());
        map.put("/ctrl-int/previtem", new HandlerNextItem());
        map.put("/ctrl-int/setproperty", new HandlerSetProperty());
      }
      else
      {
        map.remove("/ctrl-int");
        map.remove("/ctrl-int/cue");
        map.remove("/ctrl-int/playstatusupdate");
        map.remove("/ctrl-int/playspec");
        map.remove("/ctrl-int/getproperty");
        map.remove("/ctrl-int/getspeakers");
        map.remove("/ctrl-int/nextitem");
        map.remove("/ctrl-int/nowplayingartwork");
        map.remove("/ctrl-int/pause");
        map.remove("/ctrl-int/playpause");
        map.remove("/ctrl-int/previtem");
        map.remove("/ctrl-int/setproperty");
      }
      servedacp = serve;
    }
  }

  public void handle(WebConnection con)
    throws IOException
  {
    URI uri = con.getRequestURI();
    Map<String,Object> params = con.getParameters();
    String path = uri.getPath();

    try
    {
      if (path.startsWith("/ctrl-int/"))
      {
        // The segment after the 10-character "/ctrl-int/" is the database id:
        // "/ctrl-int/1/playstatusupdate" yields database "1" and path
        // "/ctrl-int/playstatusupdate". A bare "/ctrl-int" does not match the prefix and stays
        // whole.
        String database = path.substring(10, path.indexOf('/', 10));
        path = path.substring(0, 10)+path.substring(11+database.length());
        params.put("database", database);
      }
      else if (path.startsWith("/databases/"))
      {
        // The same cut after the 11-character "/databases/": "/databases/1/containers/7/items"
        // becomes "/databases/containers/7/items". With no slash after the id, indexOf gives -1
        // and substring throws, which the catch logs and rethrows.
        String database = path.substring(11, path.indexOf('/', 11));
        path = path.substring(0, 11)+path.substring(12+database.length());
        params.put("database", database);
      }
      
      if (path.startsWith("/databases/items/"))
      {
        // Unlike the other cuts, the item id may end the path:
        // "/databases/items/5/extra_data/artwork" gives item "5" and
        // "/databases/items/extra_data/artwork".
        int ix = path.indexOf('/', 17);
        String item = path.substring(17, ix<0? path.length(): ix);
        path = path.substring(0, 17)+(ix<0 ? "" : path.substring(18+item.length()));
        params.put("item", item);
      }
      else if (path.startsWith("/databases/groups/"))
      {
        String group = path.substring(18, path.indexOf('/', 18));
        path = path.substring(0, 18)+path.substring(19+group.length());
        params.put("group", group);
      }
      else if (path.startsWith("/databases/containers/"))
      {
        String container = path.substring(22, path.indexOf('/', 22));
        path = path.substring(0, 22)+path.substring(23+container.length());
        params.put("container", container);
      }
    }
    catch (RuntimeException x)
    {
      context.error("Exception while splitting \""+path+"\"", x);
      throw x;
    }
    con.getParameters().put("__path", path);

    AbstractHandler handler = map.get(path);
    if (handler != null)
    {
      // A non-numeric id makes parseInt throw NumberFormatException. The session is made current
      // before the checks below, which read it back through Session.getCurrentSession.
      String sessionid = con.getParameter("session-id");
      if (sessionid != null)
      {
        int sid = Integer.parseInt(sessionid);
        Session session = daap.getAuth().getSession(sid);
        Session.setCurrentSession(session);
        if (session != null)
        {
          session.touch();
        }
      }
      try
      {
        con.setResponseHeader("DAAP-Server", context.getSoftwareName()+"/"+daap.getContext().getServiceName()+
                              "/"+con.getWebService().getContext().getServiceName());
        con.setResponseHeader("Date", new Date());
        // The password check comes first, and a failure asks for Basic credentials without looking
        // at the session.
        if ((handler.isPasswordRequired()) && 
            !checkPassword(daap.getPassword(), con.getRequestHeader("Authorization")))
        {
          con.setResponseHeader("WWW-Authenticate", "Basic realm=\""+daap.getContext().getServiceName()+"\"");
          con.sendResponseHeaders(401, -1);
        }
        else if ((handler.isSessionRequired() && !Session.getCurrentSession().isAllowed("*")))
        {
          context.debug("Session "+Session.getCurrentSession()+" invalid for "+uri.getPath());
          // A handler that needs a session gets it only if the session allows "*"; otherwise the
          // reply is 503.
          con.sendResponseHeaders(503, -1);
        }
        else
        {
          context.debug("Handing \""+uri.getPath()+" as \""+path+"\" with "+handler.getClass().getName());
          handler.handle(daap, con);
        }
      }
      catch (IOException x)
      {
        // These two messages are not logged, but every IOException is still rethrown.
        if (!"Broken pipe".equals(x.getMessage()) && !"stream is closed".equals(x.getMessage()))
        {
          context.error(path, x);
        }
        throw x;
      }
      catch (RuntimeException x)
      {
        context.error(path, x);
        throw x;
      }
      catch (Error x)
      {
        context.error(path, x);
        throw x;
      }
      finally
      {
        // Runs after every outcome of a routed request, so the connection is closed and the
        // session no longer stays current.
        con.close();
        Session.setCurrentSession(null);
      }
    }
    else
    {
      throw new Error("No handler for "+uri+" path="+path);
    }
  }

  /**
   * Returns true when no password is set. Otherwise the header must be "Basic " plus the Base64 of
   * "user:password", and only the text after the first colon is compared. For example,
   * "user:secret" matches "secret". Without a colon, indexOf gives -1, so the whole decoded text
   * is compared.
   */
  private boolean checkPassword(String passwd, String auth)
  {
    if (passwd != null)
    {
      if (auth != null && auth.startsWith("Basic "))
      {
        try
        {
          String userpass = new String(Base64.decode(auth.substring(6)), "ISO-8859-1");
          // Basic credentials are "user:password"; only the password is checked
          String testpasswd = userpass.substring(userpass.indexOf(":")+1);
          
          return testpasswd.equals(passwd);
        }
        catch (UnsupportedEncodingException x)
        {
          // Every Java platform must support ISO-8859-1, so this wrap is not expected to run.
          throw new RuntimeException(x);
        }
      }
    }
    else
    {
      return true;
    }
    return false;
  }
}
