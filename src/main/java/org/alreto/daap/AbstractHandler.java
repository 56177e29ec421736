/*
 * Serves one DAAP request: a subclass builds a response Block in handleDAAP, and handle turns it
 * into bytes and writes them with status 200. The body is gzip-compressed when the client's
 * Accept-Encoding mentions gzip. A static map of soft references can hold built Response objects
 * under a string key. Such an entry is used only while the database revision matches the one
 * recorded when entries were last stored, and the garbage collector may drop entries when memory
 * is short. Response encodes its Block once, to either plain or gzip bytes, and derives the other
 * form from those bytes.
 */
package org.alreto.daap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.alreto.core.ServiceContext;
import org.alreto.db.Database;
import org.alreto.web.WebConnection;

/**
 * Base class for all DAAP request handlers. Implements
 * response dispatching and caching. Subclasses only
 * need to implement {@link #handleDAAP}.
 */

abstract class AbstractHandler {

    /**
     * Shared by every handler instance and guarded by the class lock through cacheGet, cachePut
     * and the clear in handle. The values are soft references, so the collector can reclaim cached
     * responses.
     */
    private static Map<String,SoftReference<Response>> cache = new HashMap<String, SoftReference<Response>>();
    /**
     * Database revision at the last store; a cache lookup is honoured only while the database
     * still reports this revision.
     */
    private int cacherevision;
    
    boolean isSessionRequired() { return true; }
    boolean isPasswordRequired() { return true; }
    
    String getCacheKey(WebConnection con) { return null; }
    boolean isStandardContentType() { return true; }

    /**
     * Processes the specified request.
     */
    
    void handle(DaapServer daap, WebConnection con) throws IOException {
        ServiceContext context  = daap.getServiceContext();

        context.debug("<-" + con.getRequestURI().toString());
        
        if (isStandardContentType()) {
            con.addResponseHeader("Content-Type", "application/x-dmap-tagged");
        }

        // A substring test, so any Accept-Encoding value that contains gzip, such as "gzip,
        // deflate", selects compression.
        boolean gzip =  con.getRequestHeader("Accept-Encoding") != null
            && con.getRequestHeader("Accept-Encoding").indexOf("gzip") >= 0;

        Database db = daap.getDatabase();

        Response response = null;
        String cachekey   = null;
        
        // A hit needs a non-null key, an unchanged revision and a soft reference not yet cleared;
        // otherwise the handler builds the block anew.
        if (cachekey != null && (cacherevision == db.getRevision()) && ((response= cacheGet(cachekey)) != null)) {
            context.debug("->(cached response)"); 
        } else {
            Block block = handleDAAP(daap, con);
            // A response code of -1 means the subclass has sent no status of its own, so the block
            // becomes the body; otherwise nothing is written here and only the code is logged.
            if (con.getResponseCode() == -1) {
                response = new Response(block);
                context.debug("->" + block.dump());
                if (cachekey != null) {
                    // Entries stored at an older revision are dropped before this one is stored, so
                    // that recording the new revision does not make them current again.
                    if (cacherevision != db.getRevision()) synchronized (AbstractHandler.class) { cache.clear(); }
                    cachePut(cachekey,response);
                    cacherevision = db.getRevision();
                }
            }
        }

        if (response != null) {
            byte[] data;
            if (gzip) {
                con.addResponseHeader("Content-Encoding", "gzip");
                data = response.getCompressedData();
            } else
                data = response.getUncompressedData();
            // The full body length is known before the headers go out because the bytes are built
            // in memory first.
            con.sendResponseHeaders(200,  data.length);
            OutputStream out= con.getOutputStream();
            out.write(data);
            out.close();
        } else {
            context.debug("->" + con.getResponseCode());
        }
    }

    abstract Block handleDAAP(DaapServer daap, WebConnection con) throws IOException;
    
    private final class Response {
        private Block block;
        private byte[] compresseddata;
        private byte[] uncompresseddata;

        Response(Block block) { this.block = block; }

        /**
         * Synchronized because one cached Response can be served to several connections at once.
         * The first call consumes the block and drops it, so a later call for the other form must
         * work from these bytes.
         */
        synchronized byte[] getCompressedData() throws IOException {
            if (compresseddata == null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                OutputStream out     = new GZIPOutputStream(bout);
                if (block != null) {
                    block.write(out);
                    block  = null;
                } else
                    out.write(uncompresseddata);
                out.close();
                compresseddata = bout.toByteArray();
            }
            return compresseddata;
        }
        
        synchronized byte[] getUncompressedData() throws IOException {
            if (uncompresseddata == null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                if (block != null) {
                    block.write(bout);
                    block = null;
                } else {
                    byte[] temp = new byte[8192];
                    // Reached only when getCompressedData has already consumed the block, so the
                    // plain bytes are recovered by inflating the stored gzip data in 8192-byte
                    // chunks.
                    InputStream in     = new GZIPInputStream(new ByteArrayInputStream(compresseddata));
                    int l;
                    while ((l= in.read(temp,0,temp.length)) >= 0) {
                        bout.write(temp,0,l);
                    }
                }
                uncompresseddata = bout.toByteArray();
            }
            return uncompresseddata;
        }
    }

    /**
     * Returns null both for an absent key and for an entry whose referent the collector has
     * cleared.
     */
    private synchronized static Response cacheGet(String key) {
        SoftReference<Response> ref = cache.get(key);
        return ref == null ? null : ref.get();
    }
    
    private synchronized static void cachePut(String key, Response response) {
        cache.put(key, new SoftReference<Response>(response));
    }
}
