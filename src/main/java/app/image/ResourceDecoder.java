package app.image;

import Z.v_2;

import java.io.IOException;

/**
 * Either method may throw IOException while examining or reading the source.
 */
public interface ResourceDecoder
{ boolean handles(Object source, Options option)
        throws IOException;
  v_2 decode(Object source, int w, int h, Options option)
        throws IOException;

}
