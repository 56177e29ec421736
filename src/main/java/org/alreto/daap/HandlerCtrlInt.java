/*
 * Sends one fixed control-interface item and the same counts on every call, reading nothing from
 * the server or the connection; no session is required.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

class HandlerCtrlInt extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        ListBlock caci=Blocks.create(Blocks.caci);
        caci.add(Blocks.create(Blocks.mstt,200L));
        caci.add(Blocks.create(Blocks.muty,0L));

        ListBlock mlcl=Blocks.create(Blocks.mlcl);

        ListBlock mlit=Blocks.create(Blocks.mlit);
        mlit.add(Blocks.create(Blocks.miid,1L));
        mlit.add(Blocks.create(Blocks.cmik,1L));
        mlit.add(Blocks.create(Blocks.cmsp,1L));
        mlit.add(Blocks.create(Blocks.cmsv, 1L));
        mlit.add(Blocks.create(Blocks.cass, 1L));
        mlit.add(Blocks.create(Blocks.casu, 1L));
        mlcl.add(mlit);

        caci.add(Blocks.create(Blocks.mtco, mlcl.size()));
        caci.add(Blocks.create(Blocks.mrco, mlcl.size()));
        caci.add(mlcl);
        return caci;
    }

    boolean isSessionRequired()
    {
        return false;
    }
}
