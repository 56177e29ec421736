package org.alreto.daap;

import org.alreto.player.Player;

/**
 * What the DAAP server keeps of one running player: the revision that Remote clients wait on, and
 * the player's "Now Playing" list.
 */
class PlayerState {
    private final Player player;
    private final DaapServer daap;
    private final Revision revision;

    PlayerState(Player player, DaapServer daap) {
        this.player = player;
        this.daap = daap;
        // Starts at 1, so a client waiting for 0 is answered at once.
        this.revision = new Revision(daap, 1);
    }

    /** Announces the player to Remote apps. */
    void start() {
        daap.getServiceRegistrar().addPlayer(player);
    }

    void stop() {
        daap.getServiceRegistrar().removePlayer(player);
        // Releases every client blocked in a long poll on this player.
        revision.cancel();
    }

    /**
     * Player and database changes share one counter; either wakes all waiting clients.
     */
    void bumpPlayer() {
        revision.bump();
    }

    void bumpDatabase() {
        revision.bump();
    }

    Revision getRevision() {
        return revision;
    }

    DaapPlaylist getPlaylist() {
        return DaapPlaylist.getNowPlayingPlaylist(daap, player);
    }
}
