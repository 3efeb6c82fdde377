/*
 * IOException that carries an HTTP status code; each constructor delegates to the four-argument
 * one, and -1 is used when no code is given.
 */
package app.image;

import java.io.IOException;

public final class HttpException extends IOException
{
  private final int statusCode;
  
  public HttpException(int code)
  {
    this("Http request failed with status code: "+ code, code);
  }
  
  public HttpException(String message)
  {
    this(message, -1);
  } 
  public HttpException(String message, int code)
  {
    this(message, code, null);
  }
  
  public HttpException(String message, int code, Throwable throwable)
  {
    super(message, throwable);
    statusCode = code;
  }
  
}
