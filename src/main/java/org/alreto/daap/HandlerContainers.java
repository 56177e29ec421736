/*
 * Lists every playlist from DaapServer.getPlaylists as one item with its index, persistent id,
 * name, item count and optional flags. The session's now-playing playlist is not in that list. The
 * cache key is fixed, so one cached response serves every request.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.List;

import org.alreto.web.WebConnection;

class HandlerContainers extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        ListBlock aply=Blocks.create(Blocks.aply);
        aply.add(Blocks.create(Blocks.mstt,200L));
        aply.add(Blocks.create(Blocks.muty,0L));

        ListBlock mlcl=Blocks.create(Blocks.mlcl);
        List<DaapPlaylist> playlists=daap.getPlaylists();
        for (int i=0; i<playlists.size(); i++)
        {
            DaapPlaylist playlist=playlists.get(i);
            ListBlock mlit=Blocks.create(Blocks.mlit);
            mlit.add(Blocks.create(Blocks.miid,playlist.getIndex()));
            mlit.add(Blocks.create(Blocks.mper,playlist.getPersistentId()));
            mlit.add(Blocks.create(Blocks.minm,playlist.getName()));
            // Flag blocks are added only when set, so plain playlists carry none of them.
            if (playlist.isBasePlaylist())
                mlit.add(Blocks.create(Blocks.abpl,1L));
            if (playlist.isSmart())
                mlit.add(Blocks.create(Blocks.aeSP,1L));
            mlit.add(Blocks.create(Blocks.mpco,0L));
            if (playlist.getSpecial()!=0)
                mlit.add(Blocks.create(Blocks.aePS,playlist.getSpecial()));
            if (playlist.getEditFlags()!=0)
                mlit.add(Blocks.create(Blocks.meds,playlist.getEditFlags()));
            // The item count is the size of the underlying playlist.
            mlit.add(Blocks.create(Blocks.mimc,playlist.getPlaylist().size()));
            mlcl.add(mlit);
        }

        aply.add(Blocks.create(Blocks.mtco,mlcl.size()));
        aply.add(Blocks.create(Blocks.mrco,mlcl.size()));
        aply.add(mlcl);
        return aply;
    }

    String getCacheKey(WebConnection con)
    {
        return "containers";
    }

}
