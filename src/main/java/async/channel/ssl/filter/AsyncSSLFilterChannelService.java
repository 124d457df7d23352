/*
 * Sniffs the first bytes of each accepted sub-channel to see whether they start an SSL/TLS
 * ClientHello, in either the record format or the older SSLv2 format. It then routes the channel
 * to the listener whose binding matches an offered cipher in hex, the "SGD" binding, or the "*"
 * catch-all, and routes non-SSL traffic to the null binding. subChannelAccepted starts a
 * ReadHeaderOp that is tracked in readers. That op reads under a timeout, parses the bytes in
 * parseBuffer and then calls onReadHeaderComplete, which removes it, picks a binding and passes
 * its replay channel on or closes it. initialize must run before any channel is accepted, because
 * each ReadHeaderOp reads the dispatcher and the timeout when it is built.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncSSLFilterChannelService extends AsyncMultiplexedChannelService {
   private static final Logger log = Logger.getLogger(AsyncSSLFilterChannelService.class.getName());
   /**
    * 30 * 1000 gives 30000; the timeout element read in initialize replaces it.
    */
   private static final long DEFAULT_READHEADER_TIMEOUT = 30 * 1000;
   // special bindings: SGD cipher and catch-all for any SSL connection
   private static String SGD_SSL_CIPHER_BINDING = "SGD";
   /**
    * The catch-all is tried only after no cipher-specific or "SGD" listener has taken an SSL
    * connection.
    */
   private static String DEFAULT_SSL_CIPHER_BINDING = "*";

   private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;

   /**
    * Holds header reads still in progress: entries are added in subChannelAccepted and removed in
    * onReadHeaderComplete.
    */
   private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();

   /**
    * Reads the first bytes of one channel under the service timeout and classifies them. The op is
    * its own completion, so run reports back to the service. A null ciphers array means the bytes
    * were not a ClientHello.
    */
   private class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp implements Runnable {
      static final int BUFFER_SIZE = 1024;
      static final int CLIENT_HELLO_MIN_SIZE = 34;

      /**
       * Stays null unless one of the two ClientHello parsers succeeds; isSSL depends on this.
       */
      private int[] ciphers = null;
      private boolean isSSLv2 = false;

      // usually 5 bytes long
      class SSLPlainTextHeader {
         public static final byte CONTENT_TYPE_HANDSHAKE = 22;
         public byte contentType;
         public byte protocolMajor;
         public byte protocolMinor;
         public short length;
         
         SSLPlainTextHeader() { }
         /**
          * Records built with this constructor always carry version 3.0.
          */
         SSLPlainTextHeader(byte contentType, short length) {
            this.contentType = contentType;
            protocolMajor = 3;
            protocolMinor = 0;
            this.length = length;            
         }

         /**
          * Reads the 5-byte record header and throws BufferUnderflowException if fewer bytes
          * remain. It returns false for any major version other than 3, so the SSLv2 parser gets a
          * try. Example: 16 03 01 00 c8 gives type 22, version 3.1, length 200.
          */
         boolean read(ByteBuffer bb) throws BufferUnderflowException {
            contentType = bb.get();
            protocolMajor = bb.get();
            protocolMinor = bb.get();
            length = bb.getShort();
            if (log.isLoggable(Level.FINER))
               log.log(Level.FINER, "contentType {0}, version {1}.{2}, length {3}",
                  new Object[]{contentType, protocolMajor, protocolMinor, length});
            if (protocolMajor != 3)
               return false;
            return true;
         }
         boolean write(ByteBuffer bb) throws Exception {
            bb.put(contentType);
            bb.put(protocolMajor);
            bb.put(protocolMinor);
            bb.putShort(length);
            return true;
         }
      }
      // usually 4 bytes long
      class SSLHandshakeHeader {
         public static final byte HANDSHAKE_HELLO_REQUEST = 0;
         public static final byte HANDSHAKE_CLIENT_HELLO = 1;

         SSLPlainTextHeader header = new SSLPlainTextHeader();

         public byte msgType;
         public int length;
         SSLHandshakeHeader() { header = new SSLPlainTextHeader(); }
         SSLHandshakeHeader(SSLPlainTextHeader header, byte msgType, int length) {
            this.header = header;
            this.msgType = msgType;
            this.length = length; 
         }

         /**
          * A handshake header is the record header followed by a type byte and a 24-bit length; a
          * record that is not a handshake yields false.
          */
         boolean read(ByteBuffer bb) throws BufferUnderflowException {
            if ( ! header.read(bb) )
               return false;
            if (header.contentType != SSLPlainTextHeader.CONTENT_TYPE_HANDSHAKE)
               return false;
            msgType = bb.get();
            // Puts the high byte above the low 16 bits; for example 00 00 c4 gives 196.
            length = (bb.get() << 16) | bb.getShort();
            log.log(Level.FINER, "msgType {0} length {1}", new Object[]{Byte.valueOf(msgType),Integer.valueOf(length)});
            return true;
         }
         boolean write(ByteBuffer bb) throws Exception {
            header.write(bb);
            bb.put(msgType);
            // Splits the length back into one high byte and 16 low bits, the reverse of read.
            bb.put((byte) (length >> 16));
            bb.putShort((short) (length % 65536));
            return true;
         }
      }

      class SSLHelloRequest {
         SSLHandshakeHeader header;

         /**
          * A HelloRequest record of length 4 that carries message type 0 with an empty body, so
          * write emits 9 bytes.
          */
         SSLHelloRequest() {
            header = new SSLHandshakeHeader(
               new SSLPlainTextHeader(SSLPlainTextHeader.CONTENT_TYPE_HANDSHAKE, (short) 4),
               SSLHandshakeHeader.HANDSHAKE_HELLO_REQUEST, 0);
         }
         boolean write(ByteBuffer bb) throws Exception {
            header.write(bb);
            return true;
         }
      }

      class SSLClientHello {
         // content type = 22
         public SSLHandshakeHeader header = new SSLHandshakeHeader();
         public byte protocolMajor; // protocol version
         public byte protocolMinor;
         public byte[] random; // 32

         public byte[] sessionId;
         public int[] cipherSuite;
         public byte[] compressionMethod;

         /**
          * Reads the fields in wire order: the handshake header, version, 32-byte random, session
          * id with a 1-byte length, cipher list with a 2-byte length, and compression list with a
          * 1-byte length. Anything after the compression list is not read, and a truncated message
          * throws.
          */
         boolean read(ByteBuffer bb) throws BufferUnderflowException {
            if ( ! header.read(bb) )
               return false;
            if (header.msgType != SSLHandshakeHeader.HANDSHAKE_CLIENT_HELLO)
               return false;
            protocolMajor = bb.get();
            protocolMinor = bb.get();
            random = new byte[32];
            bb.get(random);
            // Masking makes the length unsigned, so a length byte of 0x80 gives 128 rather than a
            // negative array size.
            int sessionIdLen = bb.get() & 0xFF;
            sessionId = new byte[sessionIdLen];
            bb.get(sessionId);
            int cipherSuiteLen = bb.getShort() & 0xFFFF;
            // Each suite takes two bytes, so an odd list length means this is not a ClientHello.
            if (cipherSuiteLen % 2 != 0)
               return false;
            cipherSuite = new int[cipherSuiteLen / 2];
            for (int i = 0; i < cipherSuiteLen / 2; i++) {
               // Bytes c0 2f become 0xc02f (49199).
               cipherSuite[i] = bb.getShort() & 0xFFFF;
            }
            int compressionMethodLen = bb.get() & 0xFF;
            compressionMethod = new byte[compressionMethodLen];
            bb.get(compressionMethod);
            if (log.isLoggable(Level.FINE))
               log.log(Level.FINE, "version {0}.{1}, sessionId.length {2}, cipherSuite.length {3}, compressionMethod.length {4}",
                  new Object[]{protocolMajor,protocolMinor,sessionId.length,cipherSuite.length,compressionMethod.length});
            return true;
         }
      }
      
      // SSLv2 Client Hello, each cipher spec is 3 bytes long
      class SSLv2ClientHello {
         public short msg_length;
         public byte msg_type; // 1 for client hello
         public byte versionMajor; // protocol version
         public byte versionMinor;
         public int[] cipher_specs;
         public byte[] session_id;
         public byte[] challenge;
         
         /**
          * The SSLv2 form is a 2-byte header with the high bit set, then type, version, three
          * 2-byte lengths, the cipher specs, the session id and the challenge. msg_type is read
          * but not checked. Example: a header of 80 2e passes, and its length is 46.
          */
         boolean read(ByteBuffer bb) throws BufferUnderflowException {
            msg_length = bb.getShort();
            if ((msg_length & 0x8000) == 0) // covers only 2 byte message lengths
               return false;
            msg_length &= 0x7FFF;
            msg_type = bb.get();
            versionMajor = bb.get();
            versionMinor = bb.get();
            int cipher_spec_length = bb.getShort() & 0xFFFF; // needs to be divisible by 3
            if (cipher_spec_length % 3 != 0)
               return false;
            int session_id_length = bb.getShort() & 0xFFFF;
            int challenge_length = bb.getShort() & 0xFFFF;

            cipher_specs = new int[cipher_spec_length / 3];
            for (short c = 0; c < cipher_spec_length / 3; c++) {
               // Joins three big-endian bytes: 00 00 2f gives 0x2f, the same hex form as a
               // two-byte suite, and 01 00 80 gives 0x10080.
               int cipher = (bb.get() & 0xFF) << 16 | (bb.get() & 0xFF) << 8 | (bb.get() & 0xFF);
               cipher_specs[c] = cipher;
            }
            session_id = new byte[session_id_length];
            bb.get(session_id);
            challenge = new byte[challenge_length];
            bb.get(challenge);
            if (log.isLoggable(Level.FINER))
               log.log(Level.FINER, 
                  "msg_length {0}, msg_type {1}, version {2}.{3}, cipher_spec_length {4}, session_id_length {5}, challenge_length {6}",
                  new Object[]{msg_length,msg_type,versionMajor,versionMinor,cipher_spec_length,session_id_length,challenge_length});
            return true;
         }
      }

      /**
       * Takes the service's dispatcher and readHeaderTimeout at construction; registering itself
       * as completion makes run fire once the read finishes.
       */
      ReadHeaderOp(AsyncChannel channel) {
         super(null, AsyncSSLFilterChannelService.this.dispatcher, AsyncSSLFilterChannelService.this.readHeaderTimeout, channel);
         completion(this);
      }

      boolean isSSL() { return ciphers != null; }
      boolean isSSLv2() { return isSSLv2; }
      int[] ciphers() { return ciphers; }

      @Override
      protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
         // All SSL length and cipher fields are big-endian.
         buffer.order(ByteOrder.BIG_ENDIAN);
         SSLClientHello clientHello = new SSLClientHello();
         // Parsing a duplicate leaves the original buffer's position alone, so the SSLv2 attempt
         // can take a fresh duplicate starting from the same first byte.
         ByteBuffer bb = buffer.duplicate();
         // A truncated hello throws instead of returning false, and the exception leaves
         // parseBuffer.
         if (clientHello.read(bb)) {
            ciphers = clientHello.cipherSuite;
            isSSLv2 = false;
         } else {
            SSLv2ClientHello sslV2ClientHello = new SSLv2ClientHello();
            bb = buffer.duplicate();
            if (sslV2ClientHello.read(bb)) {
               ciphers = sslV2ClientHello.cipher_specs;
               isSSLv2 = true;
            } else {
              // Reset so isSSL is false and the channel goes to the null binding.
              ciphers = null;
            }
         }
      }

      @Override
      public final void run() {
         onReadHeaderComplete(this);
      }
   }

   public AsyncSSLFilterChannelService(Runnable completion) { super(completion); }

   @Override
   protected boolean subChannelAccepted(AsyncChannel ac) {
      // One header op per accepted sub-channel; it is registered in readers before it starts.
      ReadHeaderOp op = new ReadHeaderOp(ac);
      if (readers.add(op)) {
         op.start();
         return true;
      }
      return false;
   }

   @Override
   public AsyncListenOp listen(Runnable completion, String binding) {
      // These three bindings are passed on unchanged; every other binding must be a hex cipher id.
      if (binding == null || binding.equals(SGD_SSL_CIPHER_BINDING) || binding.equals(DEFAULT_SSL_CIPHER_BINDING)) {
         return new AsyncConcurrentSubChannelService.ListenOp(completion, binding);
      } else {
         // hexadecimal binding of two corresponding cipher bytes
         try {
            // Radix-16 parsing accepts a sign, so "-1" parses and is then rejected by the range
            // check, while "c02f" gives 49199.
            int cipherBinding = Integer.parseInt(binding, 16);
            if (cipherBinding > 0xFFFF || cipherBinding < 0)
               return null;
            // normalize binding to lowercase hex without leading zeros
            String normalized = Integer.toString(cipherBinding, 16);
            // For example "00FF" becomes "ff", the same text Integer.toString(cipher, 16) produces
            // in onReadHeaderComplete, so bindings and offered ciphers compare equal.
            return new AsyncConcurrentSubChannelService.ListenOp(completion, normalized);
         } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Invalid cipher binding: {0}. Expected short hex value.", binding);
            return null;
         }
      }
   }

   @Override
   public void initialize(Element element, Map<String,Object> idMap) throws XMLConfigurationException {
      final String TAG_TIMEOUT = "timeout";

      super.initialize(element, idMap);
  
      // ReadHeaderOp reads this field in its constructor, so it must be set before channels are
      // accepted.
      dispatcher = (AsyncDispatcher)idMap.get(InternalId.DISPATCHER);
      if (dispatcher == null)
         throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", element);

      String timeout = XMLConfigurationUtils.getUniqueElementText(element, TAG_TIMEOUT);
      if (timeout != null) {
         try {
            // The value is used as given, with no range check.
            readHeaderTimeout = Long.parseLong(timeout);
         } catch (NumberFormatException e) {
            log.log(Level.INFO, "Parse timeout failure: {0}", timeout);
            throw new XMLConfigurationException("Invalid timeout value: " + timeout, element);
         }
      }
   }

   
   /**
    * Synchronized so that concurrent completions do not interleave their changes to readers and
    * their listener handoffs. For each cipher in the client's order it tries the exact hex binding
    * and, for 0xFF54 only, "SGD" next; after all of them it tries "*". A channel that no listener
    * takes is closed.
    */
   private synchronized void onReadHeaderComplete(ReadHeaderOp op) {
      final int SGD_CIPHER = 0xFF54;

      // The replay channel from the op, not the raw sub-channel, is what a listener receives.
      AsyncChannel replay = op.getReplayChannel();
      String selectedBinding = null;

      readers.remove(op);

      boolean added = false;
      if (op.isSSL()) {
         for (int cipher : op.ciphers()) {
            // A cipher 0xc02f becomes "c02f", the normalized form listen stores.
            selectedBinding = Integer.toString(cipher, 16);
            added = addAcceptedToListener(selectedBinding, replay, null);
            if (added)
               break;
            // "SGD" is tried right after this cipher's own hex binding fails, so its place in the
            // client's list sets its priority.
            if (cipher == SGD_CIPHER) {
               selectedBinding = SGD_SSL_CIPHER_BINDING;
               added = addAcceptedToListener(SGD_SSL_CIPHER_BINDING, replay, null);
               if (added)
                  break;
            }
         }
         if (!added) {
            selectedBinding = DEFAULT_SSL_CIPHER_BINDING;
            added = addAcceptedToListener(DEFAULT_SSL_CIPHER_BINDING, replay, null);
         }
      } else
         added = addAcceptedToListener(null, replay, null);

      if (added) {
         log.log(Level.FINE, "selected binding: {0}", selectedBinding);
      } else {
         log.finer("no listeners with matching bindings");
         try {
            // A failure to close is only logged.
            replay.close();
         } catch (IOException e) {
            log.log(Level.FINER, "Replay: {0}", e.toString());
         }
      }
   }

   @Override
   public String toString() {
      // subService and subBinding come from the superclass.
      return (subService + (subBinding != null ? ":" + subBinding : "") + " <- SSLFilter");
   }
}
