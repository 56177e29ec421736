/*
 * Caches image bytes keyed by a SHA-1 digest of their content, along with softly referenced scaled
 * copies of each image. getScaledImage digests the buffer and looks up or creates an ImageInfo. On
 * first sight it decodes and scales through createImage; later calls reuse the largest cached copy
 * that fits, and rescale when that copy falls more than TOLERANCE pixels short. Every buffer
 * returned is rewound to position zero. The singleton and the synchronized entry point serialize
 * access to the shared cache map and to the single MessageDigest.
 */
package org.alreto.core.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageScaler {
	
	public synchronized ByteBuffer getScaledImage(
		ByteBuffer imageBuffer, int maxwidth, int maxheight, String writeFormat) throws IOException
	{
		// A zero bound or a null buffer returns null without touching the cache.
		if (imageBuffer == null || maxwidth == 0 || maxheight == 0)
			return null;
		
		BigInteger key = checksum(imageBuffer);
		ImageInfo  info = cache.get(key);
		ScaledImage si = null;
		// The entry is stored before decoding, so an unreadable image leaves its error flag cached
		// and later calls with the same bytes return null without decoding again.
		if (info == null) {
			info = new ImageInfo();
			cache.put(key, info);
			si = createImage(imageBuffer, maxwidth, maxheight, writeFormat, info);
		}
		
		// the image could not be read
		if (info.error) {
			return null;
		}
		
		// the original image already fits the requested dimensions 
		if (info.width <= maxwidth && info.height <= maxheight) {
			// The caller's own buffer is returned, rewound like a scaled one.
			imageBuffer.position(0);
			return imageBuffer;
		}
		
		// find the best scaled image amongst the cached ones
		if (si == null) {
			// Copies whose soft reference the collector has cleared are pruned during the scan.
			for (Iterator<SoftReference<ScaledImage>> it = info.scaled.iterator(); it.hasNext();) {
				ScaledImage cached = it.next().get();
				if (cached == null) {
					it.remove();
					continue;
				}
				
        // does the scaled image fit our dimensions?
				if (cached.width <= maxwidth && (si == null || cached.width > si.width) && 
            cached.height <= maxheight && (si == null || cached.height > si.height)) 
        {
					si = cached;
				}
			}
		}
		
		// no suitable image, or the difference is too big
		if (si == null || maxwidth - si.width > TOLERANCE || maxheight - si.height > TOLERANCE) {
			si = createImage(imageBuffer, maxwidth, maxheight, writeFormat, info);
		}
		
		si.buf.position(0);
		return si.buf;
	}
	
	private ScaledImage createImage(ByteBuffer buf, int maxwidth, int maxheight, String writeFormat, ImageInfo ii) throws IOException {
		// checksum left the position at the limit, so the buffer is rewound before decoding.
		buf.position(0);
		InputStream in = createInputStream(buf);
		BufferedImage img = ImageIO.read(in);
		in.close();
		if (img != null) {
			ii.width = img.getWidth();
			ii.height = img.getHeight();
			if (img.getWidth() > maxwidth || img.getHeight() > maxheight) {
				// scale step by step with interpolation
				while (img.getWidth() > maxwidth || img.getHeight() > maxheight) {
					// The factor is clamped at 0.5, so each pass at most halves the image. For
					// 1000x800 into 100x100 the passes give 500x400, 250x200, 125x100 and then,
					// with factor 0.8, 100x80.
					double factor = Math.max(0.5, Math.min(maxwidth / (double) img.getWidth(), maxheight / (double) img.getHeight()));
					int newwidth = (int) Math.round(img.getWidth() * factor);
					int newheight = (int) Math.round(img.getHeight() * factor);
					BufferedImage ti = new BufferedImage(newwidth, newheight, BufferedImage.TYPE_INT_RGB);
					Graphics2D g2 = ti.createGraphics();
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2.drawRenderedImage(img, AffineTransform.getScaleInstance(factor, factor));
					g2.dispose();
					img = ti;
				}
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ImageIO.write(img, writeFormat, bo);
				
				ScaledImage si = new ScaledImage(img.getWidth(), img.getHeight(), ByteBuffer.wrap(bo.toByteArray()));
				ii.scaled.add(new SoftReference<ScaledImage>(si));
				return si;
			}
		} else {
			ii.error = true;
		}
		
		// Null also means the original already fits, which the caller detects from the width and
		// height just recorded.
		return null;
	}
	
	private static InputStream createInputStream(final ByteBuffer buffer) {
		// Reads consume the buffer from its current position; a bulk read returns the number of
		// bytes copied, or -1 once nothing remains.
		return new BufferedInputStream(new InputStream() {
      @Override
			public int read() { return buffer.hasRemaining() ? (buffer.get() & 0xFF) : -1; }
      @Override
			public int read(byte[] buf) { return read(buf, 0, buf.length); }
      @Override
			public int read(byte[] buf, int off, int len) { 
				if (!buffer.hasRemaining()) 
					return -1; 
				
				int pos = buffer.position(); 
				buffer.get(buf, off, Math.min(len, buffer.remaining())); 
				return buffer.position() - pos; 
			}
		});
	}

	private static class ImageInfo {
		int width, height;
		boolean error;
		List<SoftReference<ScaledImage>> scaled = new LinkedList<SoftReference<ScaledImage>>();
	}
	
	private static class ScaledImage {
		final int width, height;
		final ByteBuffer buf;
		ScaledImage(int width, int height, ByteBuffer buf) {
			this.width = width; this.height = height; this.buf = buf; 
		}
	}
	
	/**
	 * The remaining bytes are streamed into the shared digest through a stream that discards
	 * output. digest() then resets the digest for the next call, and the signed digest bytes
	 * become the map key.
	 */
	private final BigInteger checksum(ByteBuffer buf) throws IOException {
		buf.position(0);
		DigestOutputStream dout = new DigestOutputStream(new OutputStream() {
      @Override
			public void write(int b) { }
      @Override
			public void write(byte[] b, int off, int len) { } 
		}, this.digest);
		
		WritableByteChannel wbc = Channels.newChannel(dout);
		wbc.write(buf);
		wbc.close();
		byte[] checksum = this.digest.digest();
	
		return new BigInteger(checksum);
	}

	private static ImageScaler instance;
	public static synchronized ImageScaler getInstance() {
		if (instance == null)
			instance = new ImageScaler();
		return instance;
	}
	
	private Map<BigInteger, ImageInfo> cache = new HashMap<BigInteger, ImageInfo>();
	
	private ImageScaler() {
		try {
			this.digest = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private MessageDigest digest;
	private static final int TOLERANCE = 4;
}
