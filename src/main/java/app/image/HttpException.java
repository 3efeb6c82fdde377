package app.image;

import java.io.IOException;

public final class HttpException extends IOException
{
  private final int statusCode;
  
  public HttpException(int i)
  {
    this("Http request failed with status code: "+ i, i);
  }
  
  public HttpException(String str)
  {
    // A status code of -1 marks that no HTTP status is available.
    this(str, -1);
  } 
  public HttpException(String str, int i)
  {
    this(str, i, null);
  }
  
  public HttpException(String str, int i, Throwable throwable)
  {
    super(str, throwable);
    statusCode = i;
  }
  
}
