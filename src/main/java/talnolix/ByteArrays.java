/*
 * Provides one zero-length byte array constant that callers can reuse instead of allocating a new
 * empty array.
 */
package talnolix;

abstract class ByteArrays {
    static final byte[] EMPTY = new byte[0] ;
}
