/*
 * Answers the server information request with an msrv list of fixed capability values, the
 * protocol versions from DaapServer, the server name, and the current time and zone offset.
 * Neither a session nor a password is needed to call it.
 */
package org.alreto.daap;

import java.util.Calendar;

import org.alreto.web.WebConnection;

class HandlerServerInfo extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) {
    ListBlock msrv = Blocks.create(Blocks.msrv);
    msrv.add(Blocks.create(Blocks.mstt, 200L));
    msrv.add(Blocks.create(Blocks.mpro, DaapServer.MPRO_VERSION));
    msrv.add(Blocks.create(Blocks.apro, DaapServer.APRO_VERSION));
    msrv.add(Blocks.create(Blocks.ated, 3L));
    msrv.add(Blocks.create(Blocks.msed, 1L));
    msrv.add(Blocks.create(Blocks.minm, daap.getServerName()));
    msrv.add(Blocks.create(Blocks.mslr, 1L));
    msrv.add(Blocks.create(Blocks.mstm, 1800L));
    msrv.add(Blocks.create(Blocks.msal, 1L));
    // msau is sent only when a password is set.
    if (daap.getPassword() != null) {
      msrv.add(Blocks.create(Blocks.msau, 2L));
    }
    msrv.add(Blocks.create(Blocks.msas, 3L));
    msrv.add(Blocks.create(Blocks.msup, 1L));
    msrv.add(Blocks.create(Blocks.mspi, 1L));
    msrv.add(Blocks.create(Blocks.msex, 1L));
    msrv.add(Blocks.create(Blocks.msbr, 1L));
    msrv.add(Blocks.create(Blocks.msqy, 1L));
    msrv.add(Blocks.create(Blocks.msix, 1L));
    msrv.add(Blocks.create(Blocks.msrs, 1L));
    msrv.add(Blocks.create(Blocks.msdc, 1L));
    // Current time in whole seconds since the epoch.
    msrv.add(Blocks.create(Blocks.mstc, System.currentTimeMillis() / 1000L));
    // Offset of the default time zone from UTC in seconds, counting daylight saving at this
    // moment; e.g. one hour ahead gives 3600.
    msrv.add(Blocks.create(Blocks.msto, Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000));
    return msrv;
  }
  @Override
  boolean isSessionRequired() {
    return false;
  }

  @Override
  boolean isPasswordRequired() {
    return false;
  }
}
