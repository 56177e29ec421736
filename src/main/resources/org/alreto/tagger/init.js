// Evaluated before the user's script, which replaces whichever of these it defines.
// Scripter binds __out, its output stream, and debug, the debugging level.

function before(f) {
    if (debug > 0) __out.println("# before " + f);
}

function action(f, track) {
    if (debug > 0) __out.println("# action " + f + " \"" + track.file + "\"");
}

function after(f) {
    if (debug > 0) __out.println("# after " + f);
}
