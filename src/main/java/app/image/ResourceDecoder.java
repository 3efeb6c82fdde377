/*
 * Decoder contract: handles tests whether a source and Options are accepted, and decode builds a
 * Resource from them plus w and h.
 */
package app.image;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

public interface ResourceDecoder
{ boolean handles(Object source, Options option)
        throws IOException;
  Resource decode(Object source, int w, int h, Options option)
        throws IOException;

}
