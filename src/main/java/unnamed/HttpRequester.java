/*
 * Sends a text body as an HTTP POST to a servlet under a fixed path and leaves the reply in
 * responseText (text) or responseBytes (binary). login first posts to the configured
 * Settings.serverHost. If that fails, it asks a fixed fallback host's "sip" servlet for a new
 * server address, saves that address to the settings store under "16", and retries once.
 * postRequest does the actual exchange: it encodes the body, sets the headers, accepts only 2xx
 * codes, and reads the reply either raw or decoded by its declared charset. When Settings.debugOn
 * is set, a trace of the last request builds up in debugLog.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequester {
   /**
    * Static and emptied at the start of each debug request, so it only ever holds the trace of the
    * most recent request from any instance.
    */
   public static StringBuffer debugLog = new StringBuffer();
   
   /**
    * Reset at the start of every postRequest and cleared again on each failure path, so a false
    * result leaves "" and null here.
    */
   public String responseText = "";
   public byte[] responseBytes = null;

   /**
    * Returns true when the servlet answers with a 2xx code, either on the first attempt or on the
    * retry against a newly supplied host.
    */
   public boolean login(String servletName, String requestBody) {
      boolean result = postRequest(true, servletName, requestBody, false);
      if (!result) {
         // The fallback request goes to the fixed host and carries the version tag, a locale tag
         // and the phone number, separated by the \036 record separator.
         result = postRequest(
            false, 
            "sip",
            Berg.versionTag + "\036" + "en-US-GameJump" + "\036" +
            Settings.phone,
            false
         );
         if (result) {
            // The fallback reply is \036-separated. The first field must start with "OK", and the
            // second field is the new server host.
            FieldTokenizer ft = new FieldTokenizer(responseText, '\036');
            String reply = ft.nextToken();
            if (!reply.startsWith("OK")) {
               result = false;
               responseText = "";
               responseBytes = null;
            } else {
               String sipAddress = ft.nextToken();
               // The new host is taken only if it has at least 7 characters and differs from the
               // current one. A reply of "OK\036abc" is rejected because "abc" has only 3
               // characters, which makes login fail instead of retrying the same or an unusable
               // host.
               if ((sipAddress != null) && (sipAddress.length() >= 7) &&
                   !sipAddress.equals(Settings.serverHost)) {
                  Settings.serverHost = sipAddress;
                  // Saved so later sessions start with the new host.
                  RmsStore s = RmsStore.openSettingsStore();
                  s.putEntry("16", sipAddress);
                  s.closeStore();
                  result = postRequest(true, servletName, requestBody, false);
               } else {
                  result = false;
                  responseText = "";
                  responseBytes = null;
               }
            }
         }
      }
      return result;
   }

   /**
    * isHttp picks the configured host (true) or the fixed fallback host (false); binaryReply picks
    * raw bytes over decoded text. The method returns true only after a 2xx reply has been fully
    * read.
    */
   private boolean postRequest(boolean isHttp, String servletName, String requestBody, boolean binaryReply) {
      HttpConnection hpCon = null;
      int readBytes = 0;
      String respType = null;
      boolean debug = Settings.debugOn;
      long t0;

      responseText = "";
      responseBytes = null;
      t0 = System.currentTimeMillis();
      if (debug) {
         debugLog.setLength(0);
         debugLog.append("Servlet ").append(servletName);
      }
      String host = isHttp ? Settings.serverHost : "www.talkwave.example";
      String baseUrl = "http://" + host + "/TalkwaveSuite4/";
      // Both hosts are addressed on port 80 in the explicit Host header.
      String expectedHost = host + ":80";
      try {
         byte[] requestBytes = null;
         String requestEncoding = null;
         // If UTF-8 fails at this point, the global flags are downgraded, so this request and
         // every later one use the default encoding and advertise only that encoding.
         if (Berg.utf8Supported) {
            try {
               requestBytes = requestBody.getBytes("UTF-8");
               requestEncoding = "UTF-8";
            } catch (Exception e2) {
               Berg.utf8Supported = false;
               Berg.acceptCharsets = Berg.defaultEncoding;
            }
         }
         if (!Berg.utf8Supported) {
            requestBytes = requestBody.getBytes();
            requestEncoding = Berg.defaultEncoding;
         }
         String url = baseUrl + servletName;
         hpCon = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
         hpCon.setRequestMethod("POST");
         hpCon.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
         hpCon.setRequestProperty("Connection", "close");
         hpCon.setRequestProperty("Host", expectedHost);
         hpCon.setRequestProperty("Cache-Control", "no-cache");
         // The declared charset always matches the encoding used to produce requestBytes.
         hpCon.setRequestProperty("Content-Type", "text/plain; charset=\"" + requestEncoding + "\"");
         hpCon.setRequestProperty("Accept-Charset", Berg.acceptCharsets);
         // The length is counted in encoded bytes, not characters. For example, "é" is 1 character
         // but 2 bytes in UTF-8.
         hpCon.setRequestProperty("Content-Length", "" + requestBytes.length);
         if (debug) {
            debugLog.append("\nReq CLenght: ").append(requestBytes.length);
            debugLog.append("\nTotal JVM/FreeMem: ").append(Runtime.getRuntime().totalMemory()).append("/").append(Runtime.getRuntime().freeMemory());
            debugLog.append("\nTime2: ").append((System.currentTimeMillis() - t0));
         }
         OutputStream os = hpCon.openOutputStream();
         os.write(requestBytes);
         os.close();
         if (debug)
            debugLog.append("\nTime3: ").append((System.currentTimeMillis() - t0));
         // The response status and headers are read only after the body has been written and its
         // stream closed.
         String respMessage = hpCon.getResponseMessage();
         int rc = hpCon.getResponseCode();
         String respHeader = hpCon.getHeaderField("Content-Length");
         String respTypeFull = hpCon.getHeaderField("Content-Type");
         try {
            // Extracts the reply charset. For text/plain; charset="UTF-8", the part after
            // "charset=" is "UTF-8" with quotes, which are replaced by spaces and trimmed away. A
            // missing header throws here and leaves respType null.
            int ch = respTypeFull.toLowerCase().indexOf("charset=");
            if (ch != -1) {
               respType = respTypeFull.substring(ch + 8);
               respType = respType.replace('\"', ' ').trim();
            }
         } catch (Exception e1) {
         }
         if (debug) {
            debugLog.append("\nResponse Mssg/Code/CLenght: ").append(respMessage).append("/").append(rc).append("/").append(respHeader);
            debugLog.append("\nResponse CType: [").append(respTypeFull).append("]");
         }
         // Stays -1 when Content-Length is absent or not numeric. It is only used to size read
         // buffers, capped at 16000.
         int respLength = -1;
         try {
            if ((respHeader != null) && (respHeader.length() != 0))
               respLength = Integer.parseInt(respHeader);
         } catch (NumberFormatException e) {
         }
         // Any status outside 200–299 counts as failure, even if the server sent a body.
         if ((rc < 200) || (rc > 299)) {
            responseText = "";
            responseBytes = null;
            return false;
         }
         if (binaryReply) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataInputStream dis = hpCon.openDataInputStream();
            // without a usable Content-Length use a large default read buffer
            byte[] buf = new byte[((respLength < 0) || (respLength > 16000)) ? 16000 : respLength];
            try {
               int ch;
               // Reads until the stream reports 0 or -1 bytes. A read error discards everything
               // received so far.
               while ((ch = dis.read(buf)) > 0) {
                  baos.write(buf, 0, ch);
               }
            } catch (Exception ex) {
               return false;
            }
            finally {
               if (dis != null)
                  dis.close();
            }
            responseBytes = baos.toByteArray();
            baos.close();
         } else {
            InputStream is = null;
            StringBuffer sb = null;
            byte[] buf = null;
            try {
               is = hpCon.openInputStream();
               int contentLength = (int) hpCon.getLength();
               // Text is read byte by byte when the length is unknown or no charset was declared.
               // Otherwise the known number of bytes is read in chunks and decoded afterwards.
               boolean useStringConstructor = (respType != null) && (respType.length() != 0) && !respType.equals("null");
               if ((contentLength <= 0) || !useStringConstructor) {
                  sb = new StringBuffer(((respLength < 0) || (respLength > 16000)) ? 16000 : respLength);
                  int ch;
                  // Each byte is cast straight to a char here, so multi-byte characters are not
                  // combined.
                  while ((ch = is.read()) != -1) {
                     readBytes++;
                     // drop control characters other than newline, tab and the field separators
                     if ((ch <= 31) && (ch != 10) && (ch != 9) && (ch != 30) && (ch != 31)) {
                        continue;
                     }
                     sb.append((char) ch);
                  }
               } else {
                  // Never asks for more than the bytes still remaining. With contentLength 20000,
                  // the chunk size is 16000: the first read requests up to 16000, the next up to
                  // 4000, and then a request of 0 returns 0 and ends the loop.
                  int chunkSize = Math.min(contentLength, 16000);
                  ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
                  byte[] chunk = new byte[chunkSize];
                  int ch;
                  do {
                     ch = is.read(chunk, 0, Math.min(chunkSize, contentLength - readBytes));
                     if (ch > 0) {
                        bos.write(chunk, 0, ch);
                        readBytes += ch;
                     }
                  } while (ch > 0);
                  buf = bos.toByteArray();
               }
            } catch (Exception ex) {
               return false;
            }
            finally {
               if (is != null)
                  is.close();
            }
            // buf is still null only when the byte-by-byte path ran, in which case the text is
            // already in sb.
            if (buf == null) {
               responseText = sb.toString();
            } else {
               // The declared charset is used only when it differs from the platform default. If
               // the platform rejects it, the bytes read are decoded with the default instead.
               if ((respType != null) && !respType.equals(Berg.defaultEncoding) && (respType.length() != 0) && !respType.equals("null")) {
                  try {
                     if (debug)
                        debugLog.append("\nDecoding using " + respType + ".");
                     responseText = new String(buf, respType);
                  } catch (UnsupportedEncodingException uee) {
                     if (debug)
                        debugLog.append("\nEXCEPTION decoding. Now using default charset.");
                     responseText = new String(buf, 0, readBytes);
                  }
               } else {
                  if (debug)
                     debugLog.append("\nDecoding using default charset.");
                  responseText = new String(buf);
               }
            }
         }
         if (debug) {
            debugLog.append("\nRead Bytes/Chars:   ").append(readBytes).append("/").append(responseText.length());
            debugLog.append("\nTime 6: ").append((System.currentTimeMillis() - t0));
            debugLog.append("\nFreeMem: ").append(Runtime.getRuntime().freeMemory());
            // Only the first 100 characters of the reply are logged, so long replies do not bloat
            // the debug buffer.
            debugLog.append("\nBody starts with:[\n").append(
               responseText.substring(0, Math.min(responseText.length(), 100))
            ).append("\n].");
         }
         return true;
      } catch (Exception e) {
         responseText = "";
         responseBytes = null;
         return false;
      }
      finally {
         // Runs on every exit, including the early returns. A failure while closing is ignored and
         // does not change the result.
         if (hpCon != null) {
            try {
               hpCon.close();
               if (debug)
                  debugLog.append("\nEND. closed OK!").append("\n");
            } catch (Exception e) {
            }
         }
      }
   }
   
   
}
