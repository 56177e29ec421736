/*
 * Decodes image bytes and returns them scaled to a given width as JPEG. It returns the input
 * unchanged when it is already narrow enough, or null when it cannot be decoded.
 */
package org.alreto.tagger;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class ImageFixer
{
    public static byte[] scale(byte[] input, int maxwidth)
    {
        // Input that begins with these four bytes gets five fixed bytes put in front, shifting the
        // original data along; input shorter than four bytes throws here, outside the try.
        if(input[0] == (byte)0x10 && input[1] == (byte)0x4A && input[2] == (byte)0x46 && input[3] == (byte)0x49)
        {
            byte[] newinput = new byte[input.length+5];
            newinput[0] = (byte)0xFF;
            newinput[1] = (byte)0xD8;
            newinput[2] = (byte)0xFF;
            newinput[3] = (byte)0xE0;
            newinput[4] = 0;
            System.arraycopy(input, 0, newinput, 5, input.length);
            input = newinput;
        }
    
        boolean png = (input[0] == (byte)0x89 && input[1] == (byte)'P');
        
        try
        {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(input));
            if(img == null)
                return null;
            // Images flagged png are always re-encoded, so a narrow one is scaled up to maxwidth
            // rather than returned as is.
            if(img.getWidth() <= maxwidth && !png)
                return input;
            // Height keeps the aspect ratio with integer division, e.g. 800x600 at maxwidth 400
            // gives 600*400/800 = 300; TYPE_INT_RGB has no alpha channel.
            BufferedImage newimg = new BufferedImage(maxwidth, img.getHeight()*maxwidth/img.getWidth(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = newimg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            double scale = (1.0*maxwidth)/(1.0*img.getWidth());
            g.drawRenderedImage(img, AffineTransform.getScaleInstance(scale, scale));
            g.dispose();
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(newimg, "JPEG", out);
            out.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            // Any decode, scale or encode failure is logged and reported to the caller as null.
            e.printStackTrace();
            return null;
        }
    }
    
}
