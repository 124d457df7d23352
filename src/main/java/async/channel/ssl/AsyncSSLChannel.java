/*
 * Wraps an already-connected sub-channel so that reads and writes pass through an SSLEngine, while
 * the open and closed state remains that of the sub-channel. A single AsyncSSLEngineRWChannel,
 * built over the sub-channel's input and output, serves as both the input side and the output
 * side.
 */
package async.channel.ssl;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncSubChannel;
import async.channel.AsyncWritableByteChannel;

import common.revocation.CertRevocationManager;

import java.io.IOException;

import javax.net.ssl.SSLEngine;

public class AsyncSSLChannel extends AsyncSubChannel
{
    public static final String SSL_PEER_ID = "SSL_PEER_ID";

    private AsyncSSLEngineRWChannel rwChannel;

    //-----------------------------------------------------------------------------------------------------------
    // PRIVATE: AsyncSSLChannel
    //-----------------------------------------------------------------------------------------------------------
    AsyncSSLChannel(SSLEngine sslEngine, CertRevocationManager crm, AsyncChannel subChannel)
    {
        super(subChannel);
        rwChannel = new AsyncSSLEngineRWChannel(sslEngine, crm, subChannel.input(), subChannel.output());
    }

    @Override
    public void close() throws IOException
    {
        // Only the sub-channel is closed
        subChannel.close();
    }

    @Override
    public boolean isOpen()
    {
        return subChannel.isOpen();
    }

    @Override
    public AsyncReadableByteChannel input()
    {
        // This is the same object that output() returns, so reads and writes share one engine.
        return rwChannel;
    }

    @Override
    public AsyncWritableByteChannel output()
    {
        return rwChannel;
    }

    @Override
    public String toString()
    {
        String nullCipher = "SSL_NULL_WITH_NULL_NULL";
        // Until a handshake completes, the session reports the null cipher suite. In that case
        // only the sub-channel and "via (SSL)" are shown.
        String cipherSuite = rwChannel.getEngine().getSession().getCipherSuite();
        return subChannel + " via (SSL)" + (!cipherSuite.equals(nullCipher) ? (" " + cipherSuite) : "");
    }
}
