package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import common.OidReader;
import common.revocation.CertRevocationManager;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Runs an SSLEngine over separate sub read and write channels, with at most one active read op and
 * one active write op.
 */
public class AsyncSSLEngineRWChannel implements AsyncReadableByteChannel, AsyncWritableByteChannel {
    private static final Logger log = Logger.getLogger(AsyncSSLEngineRWChannel.class.getName());

    private static final int HEADER_LENGTH = 5;

    /**
     * A read buffer holds one full record plus 16 KiB more: 5 + 18432 + 16384 = 34821 bytes.
     */
    private static final int MAX_EXTRA = 16 * 1024;

    private static final int MAX_PLAINTEXT_LENGTH = 16384;       // 2^14
    private static final int MAX_COMPRESSED_LENGTH = MAX_PLAINTEXT_LENGTH + 1024;
    private static final int MAX_ENCRYPTED_LENGTH = MAX_COMPRESSED_LENGTH + 1024;
    private static final int MAX_PACKET_SIZE = HEADER_LENGTH + MAX_ENCRYPTED_LENGTH;

    private static final int READ_BUFFER_SIZE = MAX_PACKET_SIZE + MAX_EXTRA;
    private static final int WRITE_BUFFER_SIZE = 18698;


    private SSLEngine engine;
    private AsyncReadableByteChannel subReadChannel;
    private AsyncWritableByteChannel subWriteChannel;

    private AsyncReadOp subReadOp;
    private AsyncWriteOp subWriteOp;

    // buffers for plain and encrypted data coming and going down the channel
    private ByteBuffer inAppData;
    private ByteBuffer inNetData;
    private ByteBuffer outAppData;
    private ByteBuffer outNetData;

    // the currently active read and write ops
    private volatile WriteOp activeWriteOp;
    private volatile ReadOp activeReadOp;

    // whether the unwrap or wrap processing is in progress
    private boolean wrapping = false;
    private boolean unwrapping = false;

    // boolean flags for the state of the active read or write op
    // Note: there is a flag pair for each of read or write
    // so that the operation of the read and write channel
    // may go in step with one another
    private boolean transferReadUnwrapping = false;
    private boolean transferReadWrapping = false;
    private boolean transferWriteWrapping = false;
    private boolean transferWriteUnwrapping = false;

    // for verifying certificates in presented chain
    private CertRevocationManager crm;
    private boolean verified;

    /**
     * Guarded by monitor and wrapped back to 0 at Integer.MAX_VALUE, so ids run RWC_1, RWC_2 and
     * onward.
     */
    private static long id_counter = 0;
    private static final Object monitor = new Object();
    private String id;
    private String idDetails;
    private String[] additionalInfo;

    /**
     *
     * @return RWC_xx
     */
    @Override
    public String getID() {
        return id;
    }

    /**
     *
     * @return the ids and id details of the sub read and write channels
     */
    @Override
    public String getIDDetails() {
        return idDetails;
    }

    @Override
    public String getReadAddress() {
        return subReadChannel.getReadAddress();
    }

    @Override
    public long getBytesRead() {
        return subReadChannel.getBytesRead();
    }

    @Override
    public long getBytesWritten() {
        return subWriteChannel.getBytesWritten();
    }

    @Override
    public String getWriteAddress() {
        return subWriteChannel.getWriteAddress();
    }

    @Override
    public void setAdditionalInfo(HashMap<String,String> info) {
        subReadChannel.setAdditionalInfo(info);
    }

    @Override
    public HashMap<String,String> getAdditionalInfo() {
        return subReadChannel.getAdditionalInfo();
    }

    @Override
    public long getLastReadActivity() {
        return subReadChannel.getLastReadActivity();
    }

    @Override
    public long getLastWriteActivity() {
        return subWriteChannel.getLastWriteActivity();
    }

    private final class ReadOp extends AsyncReadOp {
        public ReadOp(Runnable completion, ByteBuffer dst, String id) {
            super(completion, dst);
            setOpId(id + "_" + getOpId());
        }

        @Override
        public void start() {
            status(AsyncStatus.PENDING);
            syncStart(this);
        }

        @Override
        public void cancel() {
            syncCancel(this);
        }

        @Override
        public Executor executor() { return subReadOp.executor(); }

        @Override
        public void complete(int s) {
            super.complete(s);
        }
    }

    private final class WriteOp extends AsyncWriteOp {
        public WriteOp(Runnable completion, ByteBuffer src, String id) {
            super(completion, src);
            setOpId(id + "_" + getOpId());
        }

        @Override
        public void start() {
            status(AsyncStatus.PENDING);
            syncStart(this);
        }

        @Override
        public void cancel() {
            syncCancel(this);
        }

        @Override
        public Executor executor() { return subWriteOp.executor(); }
    }

    public AsyncSSLEngineRWChannel(SSLEngine engine, CertRevocationManager crm, AsyncReadableByteChannel subReadChannel, AsyncWritableByteChannel subWriteChannel)
    {
        this.engine = engine;
        this.subReadChannel = subReadChannel;
        this.subWriteChannel = subWriteChannel;
        this.crm = crm;

        // newly constructed buffers and channels are in the ready-to-write state
        inNetData = ByteBuffer.allocate(READ_BUFFER_SIZE);
        inAppData = ByteBuffer.allocate(READ_BUFFER_SIZE);
        outNetData = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
        outAppData = ByteBuffer.allocate(WRITE_BUFFER_SIZE);

        activeWriteOp = null;
        activeReadOp = null;

        synchronized (monitor) {
            if (id_counter == Integer.MAX_VALUE) {
                id_counter = 0;
            }
            id = "RWC_" + ++id_counter;
            // When both sub channels report the same details, they are shown once, followed by
            // both ids.
            if (subReadChannel.getIDDetails().equals(subWriteChannel.getIDDetails())) {
                idDetails = subReadChannel.getIDDetails() + "[" + subReadChannel.getID() + "," + subWriteChannel.getID() + "]";
            }
            else {
                idDetails = "{[" + subReadChannel.getID() + subReadChannel.getIDDetails() + "," + subWriteChannel.getID() + subWriteChannel.getIDDetails() + "]}";
            }
        }

        // The sub ops are bound to the net buffers, and are recreated whenever a buffer is
        // replaced or an op expires.
        subReadOp = subReadChannel.read(new Runnable() {
            @Override
            public void run() {
                completeSubRead();
            }
        }, inNetData);
        subWriteOp = subWriteChannel.write(new Runnable() {
            @Override
            public void run() {
                completeSubWrite();
            }
        }, outNetData);
    }

    public SSLEngine getEngine() {
        return engine;
    }

    @Override
    public AsyncReadOp read(Runnable completion, ByteBuffer dst) {
        return new ReadOp(completion, dst, id);
    }

    @Override
    public AsyncWriteOp write(Runnable completion, ByteBuffer src) {
        return new WriteOp(completion, src, id);
    }

    /**
     * Synchronized method to start a new read operation.
     * Calls {@link #start(async.channel.ssl.AsyncSSLEngineRWChannel.ReadOp)}.
     *
     * @param op The read operation to start.
     */
    synchronized private void syncStart(ReadOp op) {
        // Start, cancel and the sub-op completions all synchronize on this channel, so buffer and
        // flag state is changed by one thread at a time.
        start(op);
    }

    /**
     * Synchronized method to start a new write operation.
     * Calls {@link #start(async.channel.ssl.AsyncSSLEngineRWChannel.WriteOp)}.
     *
     * @param op The write operation to start.
     */
    synchronized private void syncStart(WriteOp op) {
        start(op);
    }

    /**
     * Synchronized method to cancel a read operation.
     * Calls {@link #cancel(async.channel.ssl.AsyncSSLEngineRWChannel.ReadOp)}.
     *
     * @param op The read operation to cancel.
     */
    synchronized private void syncCancel(ReadOp op) {
        cancel(op);
    }

    /**
     * Synchronized method to cancel a write operation.
     * Calls {@link #cancel(async.channel.ssl.AsyncSSLEngineRWChannel.WriteOp)}.
     *
     * @param op The write operation to cancel.
     */
    synchronized private void syncCancel(WriteOp op) {
        cancel(op);
    }

    /**
     * Uses the OID mappings for an RFC 2253 name when any exist, otherwise the principal's own
     * name. An unverified peer is only logged, and no entry is added.
     */
    private void setPeerIDAdditionalInfo() throws SSLException {
        try
        {
            SSLSession session = engine.getSession();

            Principal peerID = session.getPeerPrincipal();
            if (peerID != null)
            {
                String pName = null;
                if (peerID instanceof X500Principal) {
                    Map<String, String> oidMap = OidReader.getOidMappings();
                    if(!oidMap.isEmpty()) {
                        X500Principal xPrincipal = (X500Principal) peerID;
                        pName = xPrincipal.getName("RFC2253",oidMap);
                    }
                }
                if(pName == null) {
                    pName = peerID.getName();
                }
                this.getAdditionalInfo().put(AsyncSSLChannel.SSL_PEER_ID, pName);
            }
        }
        catch (SSLPeerUnverifiedException sslpue)
        {
            log.log(Level.FINE, "Peer principal exception: {0}", sslpue.getMessage());
        }
    }


// Read Processing

    private void start(ReadOp op) {
        // Only one read op may be active; a second one completes NORESOURCE and the active op is
        // left untouched.
        if (activeReadOp == null) {
            activeReadOp = op;
            transferRead();
        }
        else {
            op.complete(AsyncStatus.NORESOURCE);
        }
    }

    /**
     * An op that is not active is ignored. If the write side also waits on the same unwrap or
     * wrap, the read completes CANCELLED at once and the shared step carries on for the write;
     * otherwise the sub op is cancelled and its completion ends the read.
     */
    private void cancel(ReadOp op) {
        if (op != activeReadOp) {
            return;
        }

        if (transferReadUnwrapping) {
            if (transferWriteUnwrapping) {
                transferReadUnwrapping = false;
                completeRead(AsyncStatus.CANCELLED);
            }
            else {
                subReadOp.cancel();
            }
        }
        else if (transferReadWrapping) {
            if (transferWriteWrapping) {
                transferReadWrapping = false;
                completeRead(AsyncStatus.CANCELLED);
            }
            else {
                subWriteOp.cancel();
            }
        }
        else {
            completeRead(AsyncStatus.ERROR);
        }

    }

    /**
     * On the first completion, the peer certificate chain is verified asynchronously before the
     * read op finishes, even when status is negative. A failing verification status replaces the
     * read status, and verified stays false, so the next read verifies again.
     */
    private void completeRead(int status) {
        if (status == 0 && log.isLoggable(Level.FINE)){
            log.log(Level.FINE, "READ ZERO BYTES: {0}{1}(Pos, Limit)\ninAppData {2} {3}\ninNetData {4} {5}\noutAppData {6} {7}\noutNetData {8} {9}",
                    new Object[]{id, idDetails, inAppData.position(), inAppData.limit(),
                    inNetData.position(), inNetData.limit(), outAppData.position(), 
                    outAppData.limit(), outNetData.position(), outNetData.limit()});
        }

        // If this is the first read, we need to authenticate the peer, otherwise this check is
        // unnecessary.
        try {
            if (!verified) {
                SSLSession session = engine.getSession();
                Certificate[] certs = session.getPeerCertificates();
                final CertificateVerificationOp verifyOp = new CertificateVerificationOp(certs, crm);
                verifyOp.completion(() -> {
                    int returnStatus = status;
                    if (verifyOp.status() < 0) {
                        returnStatus = verifyOp.status();
                    }
                    verified = verifyOp.status() >= 0;
                    completeReadOp(returnStatus);
                });
                verifyOp.start();
                return;
            }
        }
        catch(SSLPeerUnverifiedException e) {
            // If there is no peer authentication, then just finish up
            log.log(Level.FINEST, "No peer authentication provided");
            verified = true;
        }
        completeReadOp(status);
    }

    private void start(WriteOp op) {
        if (activeWriteOp == null) {
            activeWriteOp = op;
            transferWrite();
        }
        else {
            op.complete(AsyncStatus.NORESOURCE);
        }
    }

    /**
     * Mirrors the read cancel, with the roles of the read and write flags swapped.
     */
    private void cancel(WriteOp op) {
        if (op != activeWriteOp) {
            return;
        }

        if (transferWriteWrapping) {
            if (transferReadWrapping) {
                transferWriteWrapping = false;
                completeWrite(AsyncStatus.CANCELLED);
            }
            else {
                subWriteOp.cancel();
            }
        }
        else if (transferWriteUnwrapping) {
            if (transferReadUnwrapping) {
                transferWriteUnwrapping = false;
                completeWrite(AsyncStatus.CANCELLED);
            }
            else {
                log.log(Level.FINE, "Cancelling sub read");
                subReadOp.cancel();
            }
        }
        else {
            completeWrite(AsyncStatus.ERROR);
        }

    }

    /**
     * Completes the active write operation with the given status.
     *
     * @param status The status of the write operation.
     */
    private void completeWrite(int status) {
        // The active op is cleared before complete so its completion callback can start a new op.
        WriteOp currentWriteOp = activeWriteOp;
        activeWriteOp = null;
        currentWriteOp.complete(status);
    }

    private void completeReadOp(int status) {
        ReadOp currentReadOp = activeReadOp;
        activeReadOp = null;
        currentReadOp.complete(status);
    }

    /**
     * inAppData is kept in write mode, so its position is the count of plaintext bytes waiting.
     * Example: with 100 waiting and 40 free in dst, 40 are copied and compact leaves 60 at the
     * front.
     */
    private void transferRead() {
        final ByteBuffer dst = activeReadOp.buffer();

        int remaining = dst.remaining();
        int readCount = Math.min(remaining, inAppData.position());

        if (readCount > 0) {
            inAppData.flip();
            ByteBuffer slice = inAppData.slice();
            slice.limit(readCount);
            dst.put(slice);

            inAppData.position(readCount);
            inAppData.compact();

            completeRead(readCount);
        }
        else {
            // The flag is set before unwrap because unwrap may complete synchronously, and
            // unwrapComplete dispatches by these flags.
            transferReadUnwrapping = true;
            unwrap();
        }
    }

    /**
     * A positive status is plaintext produced, so it is delivered. A zero status either sends a
     * handshake message first, retries while dst still has position 0, or completes with 0.
     */
    private void completeTransferReadUnwrap(int status, boolean needWrap) {
        transferReadUnwrapping = false;

        if (status < 0) {
            completeRead(status);
            return;
        }

        if (status > 0) {
            transferRead();
        }
        else {
            if (needWrap) {
                transferReadWrapping = true;
                wrap();
            }
            else {
                if (activeReadOp.buffer().position() == 0) {
                    transferRead();
                }
                else {
                    completeRead(status);
                }
            }
        }
    }

    private void completeTransferReadWrap(int status) {
        transferReadWrapping = false;

        if (status < 0) {
            completeRead(status);
            return;
        }

        transferRead();
    }

    /**
     * Copies as much of src as fits into outAppData and advances src by that amount. The op
     * completes with 0 without wrapping only when nothing at all is buffered.
     */
    private void transferWrite() {
        final ByteBuffer src = activeWriteOp.buffer();

        int remaining = src.remaining();

        int writeCount = Math.min(remaining, outAppData.remaining());

        ByteBuffer slice = src.slice();
        slice.limit(writeCount);
        outAppData.put(slice);

        src.position(src.position() + writeCount);

        if (outAppData.position() > 0) {
            transferWriteWrapping = true;
            wrap();
        }
        else {
            completeWrite(0);
        }
    }

    /**
     * If the handshake needs an unwrap, it runs next; otherwise leftover plaintext is wrapped
     * again only after a positive status.
     */
    private void completeTransferWriteWrap(int status, boolean needUnwrap) {
        transferWriteWrapping = false;

        if (status < 0) {
            completeWrite(status);
            return;
        }

        if (needUnwrap) {
            transferWriteUnwrapping = true;
            unwrap();
        }
        else {
            if (outAppData.position() > 0 && status > 0) {
                transferWriteWrapping = true;
                wrap();
            }
            else {
                completeWrite(status);
            }
        }
    }

    private void completeTransferWriteUnwrap(int status) {
        transferWriteUnwrapping = false;

        if (status < 0) {
            completeWrite(status);
            return;
        }

        if (outAppData.position() > 0) {
            transferWriteWrapping = true;
            wrap();
        }
        else {
            completeWrite(status);
        }
    }

    /**
     * The unwrap method accomplishes two things:
     *
     * 1) It will unwrap the buffered data from the inbound channel, and provide it
     * to the next read operation.
     *
     * 2) It will run the handshake steps the engine asks for while unwrapping.
     *
     */
    private void unwrap() {
        boolean closed = false;
        boolean callUnwrap = false;

        // if an unwrap is already in progress then make sure we don't process
        // events caused by this thread in that process
        if (unwrapping) {
            return;
        }
        unwrapping = true;

        // these are for unwrapping completion
        int inNetPos = inNetData.position();
        int inAppPos = inAppData.position();

        // do we need to schedule a wrap run?
        // ie. must we send an SSL handshake related message to the remote side
        boolean needWrap = false;

        // do we need to read more channel data?
        boolean needRead = false;

        // The network is read only when no ciphertext is buffered and inbound is not done;
        // buffered bytes are always unwrapped first.
        if (inNetPos == 0 && !engine.isInboundDone()) {
            // not any internal data so schedule the read
            needRead = true;
        }
        else {
            // keep on processing buffered data, don't read anything until
            // the buffer is used up
            callUnwrap = true;
        }

        // we may need to call unwrap multiple times
        // the main reasons for this are:
        // 1) handshake protocol
        // 2) delegated tasks
        // 3) the data received was big enough to span several unwrap calls
        int loop = 0;
        while (callUnwrap) {
            if (++loop > 10 && log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "{0}{1} callUnwrap loop {2}", new Object[]{id, idDetails, loop});
            }
            callUnwrap = false;
            SSLEngineResult result = null;
            // inNetData is kept in write mode. The flip exposes the buffered bytes to the engine,
            // and the compact that follows moves any unconsumed bytes to the front.
            inNetData.flip();
            try {
                result = engine.unwrap(inNetData, inAppData);
            } catch (SSLException e) {
                if (e.toString().contains("Received fatal alert: ")) {
                    log.fine(() -> "SSL channel received error alert: "
                             + " exception=" + e
                             + " channel=" + subReadChannel);
                } else {
                    log.log(Level.SEVERE, "SSL decrypt failed: exception={0} channel={1}",
                            new Object[]{e, subReadChannel});
                }
                if (e instanceof SSLHandshakeException) {
                    log.fine("SSL error: Check the proxy SSL keystore has valid trusted certificates");
                }
                unwrapComplete(AsyncStatus.ERROR, false);
                return;
            }
            inNetData.compact();

            switch(result.getHandshakeStatus()) {
                case NEED_TASK:
                    Runnable task;
                    int counter = 0;

                    // Delegated tasks run inline on the calling thread until the engine has none
                    // left, then unwrapping continues.
                    for (task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
                        counter++;
                        log.log(Level.FINEST, "Running delegated task {0} for {1}{2}", new Object[]{counter,id,idDetails});
                        task.run();
                        log.log(Level.FINEST, "Run delegated task {0} for {1}{2}", new Object[]{counter, id, idDetails});
                    }
                    if (counter > 1) {
                        log.log(Level.FINE, "Ran {0} delegated tasks for {1}{2}", new Object[]{counter, id, idDetails});
                    }
                    callUnwrap = true;
                    break;
                case NEED_WRAP:
                    needWrap = true;
                    break;
                // Both flags are set: unwrapping continues, and needWrap is reported to the
                // caller.
                case NEED_UNWRAP:
                    callUnwrap = true;
                    needWrap = true;
                    break;
                // The peer id is recorded once the handshake finishes; if it cannot be read, the
                // unwrap ends with ERROR.
                case FINISHED:
                    callUnwrap = true;
                    try
                    {
                        setPeerIDAdditionalInfo();
                    }
                    catch (SSLException se)
                    {
                        log.log(Level.FINE, "Failed to retrieve peerId: {0}", se);
                        unwrapComplete(AsyncStatus.ERROR, false);
                        return;
                    }
                    break;
                case NOT_HANDSHAKING:
                    callUnwrap = true;
                    break;
            }

            switch(result.getStatus()) {
                case BUFFER_UNDERFLOW:
                    // the buffered data holds only a partial SSL message, so grow
                    // the buffer if the engine needs a bigger one and stop unwrapping
                    int netSize = engine.getSession().getPacketBufferSize();
                    if (netSize > inNetData.capacity()) {
                        ByteBuffer extraInBuffer = ByteBuffer.allocate(netSize);
                        inNetData.flip();
                        extraInBuffer.put(inNetData);
                        inNetData = extraInBuffer;
                        subReadOp = subReadChannel.read(new Runnable() {
                            @Override
                            public void run() {
                                completeSubRead();
                            }
                        }, inNetData);
                    }
                    callUnwrap = false;
                    needRead = inAppData.position() == 0;
                    break;
                case BUFFER_OVERFLOW:
                    // this is caused when there isn't enough room in the output buffer,
                    // so it is expanded by the application buffer size
                    int appSize = engine.getSession().getApplicationBufferSize();
                    // The new capacity is the application buffer size plus the plaintext already
                    // held; with 30000 bytes held and an application buffer size of 16384, the
                    // buffer grows to 46384.
                    ByteBuffer extraInBuffer = ByteBuffer.allocate(appSize + inAppData.position());
                    inAppData.flip();
                    extraInBuffer.put(inAppData);
                    inAppData = extraInBuffer;
                    callUnwrap = true;
                    break;
                case CLOSED:
                    closed = true;
                    callUnwrap = false;
                    if (inNetData.position() != inNetPos && inAppPos == inAppData.position() && inAppPos > 0) {

                        log.log(Level.FINE, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, inAppPos});
                    }
                    break;
                case OK:
                    break;
            }
        }
        // Example: 500 bytes buffered and 300 consumed leaves position 200 after compact, so
        // inNetConsumed is 300.
        int inNetConsumed = inNetPos - inNetData.position();
        int inAppProduced = inAppData.position() - inAppPos;
        if (inNetConsumed < 0) {
            log.fine("assert: unwrapped -ve amount of data");
        }
        if (inAppProduced < 0) {
            log.fine("assert: unwrap product -ve amount of data");
        }
        // inAppData.position() is the amount of new data in the buffer

        // data unwrapped with the close is delivered first, the close on the next read
        if (closed && inAppProduced == 0) {
            log.log(Level.FINER, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, inAppPos});
            unwrapComplete(AsyncStatus.FINISHED, false);
            return;
        }

        // The network is read only when nothing was consumed; otherwise the produced plaintext
        // count is reported, which may be 0.
        if (needRead && inNetConsumed == 0) {
            subRead();
        }
        else {
            unwrapComplete(inAppProduced, needWrap);
        }
    }

    /**
     * The guard is cleared before dispatch so a completion can start a new unwrap. A read and a
     * write may both wait on the same unwrap, and both receive the same status.
     */
    private void unwrapComplete(int status, boolean needWrap) {
        unwrapping = false;

        if (transferReadUnwrapping) {
            completeTransferReadUnwrap(status, needWrap);
        }

        if (transferWriteUnwrapping) {
            completeTransferWriteUnwrap(status);
        }
    }

    /**
     * The unwrap that started this sub read returned with unwrapping still true, so nested unwrap
     * calls were ignored while the read was outstanding; the guard is cleared here so the rerun
     * can proceed on the new data.
     */
    private void completeUnwrapRead(int status) {
        if (status < 0) {
            unwrapComplete(status, false);
            return;
        }

        unwrapping = false;
        unwrap();
    }

    /**
     * This method wraps the data stored in the outAppData (out application data)
     * buffer and stores the result in the outNetData (outbound network data)
     * buffer, and also handles the handshake protocol procedures as required.
     *
     * Only one wrap runs at a time; a nested call returns at once and the
     * running wrap reports its result through {@link #wrapComplete(int, boolean)}.
     */
    private void wrap() {
        SSLEngineResult result = null;
        boolean closed = false;
        boolean callWrap = true;
        boolean doUnwrap = false;
        int loop = 0;

        // if we are already in a wrap, we can exit immediately,
        // the in-progress wrap will take care of things
        if (wrapping) {
            return;
        }
        wrapping = true;

        int outAppPos = outAppData.position();

        while (callWrap)
        {
            if (++loop > 10 && log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "{0}{1} callWrap loop {2}", new Object[]{id, idDetails, loop});
            }
            callWrap = false;

            // outAppData is kept in write mode, flipped only for the engine call and compacted
            // back afterwards.
            outAppData.flip();
            try {
                result = engine.wrap(outAppData, outNetData);
            } catch (SSLException e) {
                log.log(Level.SEVERE, "SSL encrypt failed:\n {0}",e.toString());
                // if e is an SSLHandshake exception write something to the log
                if(e instanceof SSLHandshakeException)
                {
                    log.warning("SSL error: Check the proxy SSL keystore has valid trusted certificates");
                }
                wrapComplete(AsyncStatus.ERROR, false);
                return;
            }
            outAppData.compact();

            switch(result.getHandshakeStatus()) {
                case NEED_TASK:
                    // need to run all the tasks and feed the engine before we continue
                    Runnable task;
                    int counter = 0;

                    for (task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
                        counter++;
                        log.log(Level.FINEST, "Running delegated task {0} for {1}{2}", new Object[]{counter, id, idDetails});
                        task.run();
                        log.log(Level.FINEST, "Run delegated task {0} for {1}{2}", new Object[]{counter, id, idDetails});
                    }
                    if (counter > 1) {
                        log.log(Level.FINE, "Ran {0} delegated tasks for {1}{2}", new Object[]{counter, id, idDetails});
                    }
                    callWrap = true;
                    break;
                case NEED_WRAP:
                    callWrap = true;
                    break;
                // Wrapping stops, and the caller is told that an unwrap is needed.
                case NEED_UNWRAP:
                    doUnwrap = true;
                    break;
                case FINISHED:
                    callWrap = true;
                    try
                    {
                        setPeerIDAdditionalInfo();
                    }
                    catch (SSLException se)
                    {
                        log.log(Level.FINE, "Failed to retrieve peerId: {0}", se);
                        wrapComplete(AsyncStatus.ERROR, false);
                        return;
                    }
                    break;
                case NOT_HANDSHAKING:
                    callWrap = true;
                    break;
            }

            switch(result.getStatus()) {
                case BUFFER_UNDERFLOW:
                    log.fine("BUFFER_UNDERFLOW -- this is bad!");
                    callWrap = false;
                    break;
                case BUFFER_OVERFLOW:
                    // this is caused when there isn't enough room in the output buffer,
                    // so it is expanded by the packet buffer size
                    int netSize = engine.getSession().getPacketBufferSize();
                    log.fine("BUFFER_OVERFLOW");
                    netSize += outNetData.position();
                    if (netSize > outNetData.capacity()) {
                        ByteBuffer extraOutBuffer = ByteBuffer.allocate(netSize);
                        outNetData.flip();
                        extraOutBuffer.put(outNetData);
                        outNetData = extraOutBuffer;
                        subWriteOp = subWriteChannel.write(new Runnable() {
                            @Override
                            public void run() {
                                completeSubWrite();
                            }
                        }, outNetData);
                    }
                    callWrap = true;
                    break;
                case CLOSED:
                    closed = true;
                    callWrap = false;
                    if (outNetData.position() == 0 && outAppPos == outAppData.position() && outAppPos > 0) {
                        log.log(Level.FINE, "CLOSED: {0}{1} {2}",
                                new Object[]{id, idDetails, outAppPos});
                    }
                    break;
                case OK:
                    // Wrapping stops once all plaintext is consumed outside a handshake; other OK
                    // results keep looping when the handshake status asked for it.
                    if (outAppData.position() == 0 && result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                        callWrap = false;
                    }
                    break;
            }

        }
        int outAppConsumed = outAppPos - outAppData.position();
        if (outAppConsumed < 0) {
            log.fine("assert: wrapped -ve amount of data");
        }

        if (closed) {
            log.log(Level.FINE, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, outAppPos});
            wrapComplete(AsyncStatus.FINISHED, false);
            return;
        }
        // Any ciphertext produced is written out before the wrap completes; that completion then
        // comes from completeSubWrite with the sub-write status, and doUnwrap is not passed on.
        if (outNetData.position() > 0) {
            subWrite();
        }
        else {
            wrapComplete(outAppConsumed, doUnwrap);
        }
    }

    /**
     * The guard is cleared before dispatch so a completion can start a new wrap. A waiting write
     * is handled before a waiting read.
     */
    private void wrapComplete(int status, boolean needUnwrap) {

        wrapping = false;

        // handle a write op that has paused for wrap processing
        if (transferWriteWrapping) {
            completeTransferWriteWrap(status, needUnwrap);
        }

        // handle a read op that has paused for wrap processing
        if (transferReadWrapping) {
            completeTransferReadWrap(status);
        }
    }

    private void completeWrapWrite(int status) {
        wrapComplete(status, false);
    }

    /**
     * Called to start a write operation on the sub-write channel using the
     * sub-write operation which was already created. This method prepares the
     * write buffer and then starts the write operation.
     */
    private void subWrite() {
        // outNetData is flipped to read mode for the sub write; completeSubWrite compacts it back
        // into write mode.
        outNetData.flip();
        subWriteOp.start();
    }

    /**
     * Called when the sub-write operation completes. Restarts the write on a new
     * sub-write operation for status EXPIRED, otherwise completes the wrap processing.
     */
    private synchronized void completeSubWrite() {
        // On EXPIRED, a new sub write op is made on the same buffer, which is still in read mode,
        // and started again.
        if (AsyncStatus.EXPIRED == subWriteOp.status()) {
            subWriteOp = subWriteChannel.write(new Runnable() {
                @Override
                public void run() {
                    completeSubWrite();
                }
            }, outNetData);
            subWriteOp.start();
        }
        else {
            outNetData.compact();
            completeWrapWrite(subWriteOp.status());
        }
    }

    /**
     * Called to start a read operation on the sub-read channel using the
     * sub-read operation which was already created.
     */
    private void subRead() {
        subReadOp.start();
    }

    /**
     * Called when the sub-read operation completes. Restarts the read on a new
     * sub-read operation for status EXPIRED, otherwise continues the unwrap processing.
     */
    private synchronized void completeSubRead() {
        // On EXPIRED, a new sub read op is made on the same buffer and started again; any other
        // status continues the unwrap.
        if (AsyncStatus.EXPIRED == subReadOp.status()) {
            subReadOp = subReadChannel.read(new Runnable() {
                @Override
                public void run() {
                    completeSubRead();
                }
            }, inNetData);
            subReadOp.start();
        }
        else {
            completeUnwrapRead(subReadOp.status());
        }
    }
}
