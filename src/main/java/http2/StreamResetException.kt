/*
 * An IOException that carries the HTTP/2 ErrorCode with which a stream was reset.
 */
package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

class StreamResetException(
  @JvmField val errorCode: ErrorCode
) : IOException("stream was reset: $errorCode")
