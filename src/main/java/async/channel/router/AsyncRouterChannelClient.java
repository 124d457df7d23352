/*
 * Opens a router connection by connecting the configured sub-client to the given address and then
 * sending a fixed 64-byte token taken from the XML configuration. ConnectOp creates the
 * sub-connect up front and starts it on start(). It then chains two callbacks: onConnectComplete
 * encodes and writes the token, and onWriteComplete publishes the sub-channel as the connected
 * result. A negative status from either step finishes the operation with that status. initialize
 * must run before connect so that the token is set.
 */
package async.channel.router;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.AsyncWriteOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;

import org.w3c.dom.Element;

public class AsyncRouterChannelClient extends AsyncSubChannelClient
{
    /**
     * Text of the "token" element, read by initialize and encoded as UTF-8 on every connect.
     */
    private String token;

    //-----------------------------------------------------------------------------------------------------------
    private final class ConnectOp extends AsyncConnectOp
    {
        private AsyncConnectOp subConnectOp;
        private AsyncWriteOp writeOp;

        ConnectOp(Runnable completion, String address)
        {
            super(completion);
            // The sub-connect is only created here; start() starts it, and its completion drives
            // onConnectComplete.
            subConnectOp = subClient.connect(new Runnable()
            {
                @Override
                public void run()
                {
                    onConnectComplete();
                }
            }, address);
            writeOp = null;
        }
 
        @Override
        public Executor executor()
        {
            return subConnectOp.executor();
        }
 
        @Override
        public void start()
        {
            subConnectOp.start();
        }
 
        @Override
        public void cancel()
        {
            // The operation may be in either phase. writeOp is null until the token write is
            // issued and again after it succeeds.
            subConnectOp.cancel();
            if (writeOp != null)
                writeOp.cancel();
        }

        private void onConnectComplete()
        {
            final int BUFFER_SIZE = 64;

            if (subConnectOp.status() < 0)
            {
                complete(subConnectOp.status());
                return;
            }

            byte[] b;

            try
            {
                b = token.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // This should never happen.
                complete(AsyncStatus.ERROR);
                return;
            }

            // Ensure the system doesn't try sending ridiculous tokens.
            if (b.length > BUFFER_SIZE)
            {
                complete(AsyncStatus.ERROR);
                return;
            }

            // Arrays.copyOf zero-fills the tail, so a token "abc" goes out as 3 bytes followed by
            // 61 zero bytes, 64 bytes in every case.
            byte[] b64 = Arrays.copyOf(b, BUFFER_SIZE);
            ByteBuffer bb = ByteBuffer.wrap(b64);

            // The padded token is written on the newly connected sub-channel before the router
            // connection is reported.
            writeOp = subConnectOp.result().output().write(new Runnable()
            {
                @Override
                public void run()
                {
                    onWriteComplete();
                }
            }, bb);

            writeOp.start();
        }
 
        private void onWriteComplete()
        {
            if (writeOp.status() < 0)
            {
                complete(writeOp.status());
                return;
            }

            // Clearing writeOp stops a later cancel from reaching the finished write.
            writeOp = null;
            // No wrapping channel is added: once the token is sent, callers use the sub-channel
            // itself.
            connected = subConnectOp.result();
            complete(AsyncStatus.OK);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // PUBLIC: AsyncRouterChannelClient
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public AsyncConnectOp connect(Runnable completion, String address)
    {
        return new ConnectOp(completion, address);
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException
    {
        final String TAG_TOKEN = "token";

        super.initialize(element, idMap);
        token = XMLConfigurationUtils.getUniqueElementText(element, TAG_TOKEN);
    }
    
    @Override
    public String toString()
    {
        return subClient + (address != null ? (":" + address) : "") + " -> Router";
    }
}
