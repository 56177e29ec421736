/*
 * Sends the table from Blocks.getContentCodes, one entry per code with its code, name and type. It
 * needs no session, and its fixed cache key gives one shared response.
 */
package org.alreto.daap;

import java.util.List;

import org.alreto.web.WebConnection;

class HandlerContentCodes extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con)
    {
        ListBlock mccr=Blocks.create(Blocks.mccr);
        mccr.add(Blocks.create(Blocks.mstt,200L));
        List codes=Blocks.getContentCodes();
        for (int i=0; i<codes.size(); i++)
        {
            Blocks.BlockDef def=(Blocks.BlockDef)codes.get(i);
            ListBlock mdcl=Blocks.create(Blocks.mdcl);
            mdcl.add(Blocks.create(Blocks.mcnm,def.getCode()));
            mdcl.add(Blocks.create(Blocks.mcna,def.getDescription()));
            mdcl.add(Blocks.create(Blocks.mcty,def.getType()));
            mccr.add(mdcl);
        }
        return mccr;
    }

    boolean isSessionRequired()
    {
        return false;
    }

    String getCacheKey(WebConnection con)
    {
        return "content-codes";
    }

}
