/*
 * Sits between a writer and a subchannel and rewrites outgoing HTTP request headers. Each write is
 * appended to writeBuffer and parsed by BufferHTTPOp. When a full header block is found, an
 * InjectionWriteOp applies the configured rules, adds plain and signed data, and writes the
 * rewritten header to the subchannel. Some bytes must not be parsed: a body counted by the
 * parser's content length, a skipped request, or non-HTTP traffic. These go through WriteThroughOp
 * unchanged. The writethrough flag and byte count are shared state that the ops read and update,
 * and sub-write completions end in onSubChannelWriteComplete, which either starts another
 * BufferHTTPOp for leftover buffered bytes or completes the caller's op.
 */
package async.channel.http.injector;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncSubChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.http.HTTPParser;
import async.dispatch.AsyncDispatcher;

import common.DataSigner;
import common.GatewayFeatureList;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncHTTPInjectorChannel
        extends AsyncSubChannel implements AsyncWritableByteChannel {

    private static final Logger LOG
            = Logger.getLogger(AsyncHTTPInjectorChannel.class.getName());
    /**
     * Sentinel count meaning writethrough is permanent: once set while the mode is on, write()
     * hands each later buffer straight to WriteThroughOp and no code path here turns it back to a
     * counted or disabled state.
     */
    private static final int WRITETHROUGH_PERMANENT = -1;
    private static final String AHIC = "AHIC_";
    /**
     * Shared across instances so each channel gets a distinct id suffix.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final String id;
    private final String idDetails;
    private final String signedDataEncoding;
    private final DataSigner dataSigner;
    private final AsyncDispatcher dispatcher;
    /**
     * Capacity of writeBuffer and of each injection buffer, so it bounds the largest header block
     * that can be buffered or rewritten.
     */
    private final int maxBufferSize;
    /**
     * Together with writethroughByteCount this is the writethrough state: when on, the count is
     * either the number of bytes still to pass through unparsed or WRITETHROUGH_PERMANENT.
     */
    private final AtomicBoolean writethroughModeEnabled
            = new AtomicBoolean(false);
    private final AtomicInteger writethroughByteCount = new AtomicInteger(0);
    /**
     * Holds bytes not yet sent and sits in fill mode between ops; the ops flip, mark, reset and
     * compact it in turn, and each step relies on the mode the previous step left it in.
     */
    private final ByteBuffer writeBuffer;
    private final List<HTTPInjectorRule> injectRules;
    private final List<HTTPInjectorRule> noInjectRules;
    private final GatewayFeatureList gatewayFeatureList;

    AsyncHTTPInjectorChannel(AsyncChannel subChannel,
            AsyncDispatcher dispatcher, DataSigner signer,
            String signedDataEncoding, int maxBufferSize,
            List<HTTPInjectorRule> injectRules,
            List<HTTPInjectorRule> noInjectRules,
            GatewayFeatureList gatewayFeatureList) {
        super(subChannel);
        id = AHIC + COUNTER.incrementAndGet();
        // Combines the subchannel input's details with its input and output ids in brackets, for
        // logging and identification.
        idDetails = subChannel.input().getIDDetails() + "["
                + subChannel.input().getID() + ","
                + subChannel.output().getID() + "]";
        this.dispatcher = dispatcher;
        this.dataSigner = signer;
        this.signedDataEncoding = signedDataEncoding;
        this.maxBufferSize = maxBufferSize;
        this.writeBuffer = ByteBuffer.allocate(this.maxBufferSize);
        this.injectRules = injectRules;
        this.noInjectRules = noInjectRules;
        this.gatewayFeatureList = gatewayFeatureList;
    }

    @Override
    public AsyncWritableByteChannel output() {
        return this;
    }

    @Override
    public AsyncWriteOp write(Runnable completion, ByteBuffer src) {
        // Only permanent writethrough bypasses buffering; a counted writethrough still goes
        // through BufferHTTPOp so bytes beyond the count stay buffered and are parsed as the next
        // request.
        if(writethroughModeEnabled.get()
                && writethroughByteCount.get() == WRITETHROUGH_PERMANENT){
            return new WriteThroughOp(completion, src);
        }
        else {
            return new BufferHTTPOp(completion, src);
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getIDDetails() {
        return idDetails;
    }

    @Override
    public String getWriteAddress() {
        return subChannel.output().getWriteAddress();
    }

    @Override
    public long getBytesWritten() {
        return subChannel.output().getBytesWritten();
    }

    @Override
    public long getLastWriteActivity() {
        return subChannel.output().getLastWriteActivity();
    }

    public final class BufferHTTPOp extends AsyncWriteOp {

        private final Charset CHARSET = StandardCharsets.US_ASCII;
        private ByteBuffer httpRequest = null;

        public BufferHTTPOp(Runnable completion, ByteBuffer src) {
            super(completion, src);
        }

        /**
         * Since this Channel is going to be doing all of it's input work
         * within the context of "this" writeOp we don't process the input
         * channel here.  Any internal problems or failures this channel
         * encounters while doing it's magic should set it into a closed state.
         */
        @Override
        public void start() {
            final AsyncHTTPInjectorChannel channel
                    = AsyncHTTPInjectorChannel.this;

            // Appends the new bytes to whatever is left from earlier writes; a write that cannot
            // fit closes the channel instead of being partly buffered.
            if(src.hasRemaining()) {
                if (src.remaining() > channel.writeBuffer.remaining()) {
                    channel.onCloseRequired("Requested write exceeds max"
                            + " buffer size", this);
                    return;
                }

                channel.writeBuffer.put(src);
            }

            // Switches to read mode over everything buffered so far.
            channel.writeBuffer.flip();

            // Nothing buffered: the limit goes back to capacity, returning the buffer to fill
            // mode, and the op completes at once.
            if (!channel.writeBuffer.hasRemaining()) {
                channel.writeBuffer.limit(channel.writeBuffer.capacity());
                complete(0);

                return;
            }

            // A counted writethrough is running, for example a body still owed bytes, so the
            // buffer is passed on unparsed; length 0 leaves the count as it is, because
            // enableWritethroughMode adds it to a count already set.
            if (channel.writethroughModeEnabled.get()){
                channel.onWritethroughRequired(
                        0, completion, channel.writeBuffer, this);

                return;
            }

            // Marks the start of the buffered data so onSkipHTTPRequest and onChannelCannotInject
            // can reset to it and send the original bytes unchanged.
            channel.writeBuffer.mark();

            HTTPParser parser = new HTTPParser(CHARSET);

            try {
                parser.parseBuffer(channel.writeBuffer);
            }
            catch (BufferUnderflowException bue) {
                // Underflow means the header block is not complete yet: the limit is reopened for
                // more input and the caller's op completes so more bytes can arrive.
                channel.writeBuffer.limit(channel.writeBuffer.capacity());

                complete(0);

                return;
            }
            catch (BufferOverflowException boe) {
                // Treated as an incomplete request that cannot fit in maxBufferSize, so the
                // channel closes.
                channel.onCloseRequired("Incomplete HTTP request exceeds max"
                        + " buffer size", this);

                return;
            }

            if (parser.isHTTP()) {

                // A view of the header block, from request start to header end, sharing bytes with
                // writeBuffer; it becomes the src of the InjectionWriteOp.
                httpRequest = channel.writeBuffer.duplicate();
                httpRequest.position(parser.getRequestStartIndex())
                        .limit(parser.getHeaderEndIndex());

                // A positive content length makes the body pass through unparsed; e.g. 500 sets
                // the count to 500 when the mode is off, or adds 500 to a running count.
                if (parser.getContentLength() > 0){
                    channel.enableWritethroughMode(parser.getContentLength());
                }

                // Moves past the header so whatever stays in writeBuffer after the rewritten
                // header is sent is body or a later request.
                channel.writeBuffer.position(parser.getHeaderEndIndex());

                channel.onHTTPRequestAvailable(this);
            }
            else {
                channel.writeBuffer.flip();

                // Not HTTP: the buffered bytes and every later write pass through unchanged.
                AsyncHTTPInjectorChannel.this.onWritethroughRequired(
                        WRITETHROUGH_PERMANENT, completion(),
                        channel.writeBuffer, this);
            }
        }

        @Override
        public void cancel() {
            complete(AsyncStatus.CANCELLED);
        }

        @Override
        public Executor executor() {
            return AsyncHTTPInjectorChannel.this.dispatcher.executor();
        }

        public ByteBuffer getHttpRequest() {
            return httpRequest;
        }
    }

    /**
     * Rewrites one parsed header block: runs the rules, injects data into the header text and
     * fills injectionBuffer with the result, then reports the outcome through one of the channel's
     * callbacks.
     */
    public final class InjectionWriteOp extends AsyncWriteOp {

        private final BufferHTTPOp bufferOp;
        private final ByteBuffer injectionBuffer;

        public InjectionWriteOp(BufferHTTPOp op) {
            // Takes the BufferHTTPOp's completion, so the caller is notified only when the whole
            // chain finishes; its src is the header view.
            super(op.completion(), op.getHttpRequest());
            this.bufferOp = op;
            this.injectionBuffer = ByteBuffer.allocate(maxBufferSize);
        }

        @Override
        public void start() {

            final AsyncHTTPInjectorChannel channel
                    = AsyncHTTPInjectorChannel.this;

            // A fresh injectionBuffer has maxBufferSize remaining, so a header that already fills
            // it leaves no room for added data and permanent writethrough is chosen.
            if(src.remaining() >= injectionBuffer.remaining()) {
                LOG.log(Level.FINE, "Cannot inject src:{0} into dest:{1}",
                        new Object[]{src, injectionBuffer});
                channel.onChannelCannotInject(this);

                return;
            }

            final HTTPInjectorRuleEvaluator evaluator =
                    new HTTPInjectorRuleEvaluator(channel, src);

            // Any matching no-inject rule sends the request through unchanged; the inject rules
            // are then not run.
            if(noInjectRules.stream().anyMatch(evaluator)){
                src.flip();

                channel.onSkipHTTPRequest(this);

                return;
            }

            // Each inject rule is fed to the same evaluator, which collects the header text and
            // the plain and signed data maps read below.
            channel.injectRules.stream().forEach(evaluator);

            String httpRequest = evaluator.getHTTPRequest();
            Map<String, String> signedInjectionData
                    = evaluator.getSignedInjectionData();
            Map<String, String> plainInjectionData
                    = evaluator.getPlainInjectionData();

            // When enabled, the gateway feature list is added to the signed data under its list
            // name, so it alone can make a request worth rewriting.
            if(channel.gatewayFeatureList.isEnabled()){
                signedInjectionData.put(channel.gatewayFeatureList.getListName(),
                        channel.gatewayFeatureList.getAsString(channel));
            }

            // No data to add: the request is sent as it was.
            if(signedInjectionData.isEmpty() && plainInjectionData.isEmpty()){
                src.flip();

                channel.onSkipHTTPRequest(this);

                return;
            }

            try {
                HTTPInjector injector = new HTTPInjector(dataSigner,
                        signedDataEncoding);

                // Plain data is injected before signed data; each step returns the new header
                // text.
                if (!plainInjectionData.isEmpty()) {
                    httpRequest = injector.injectPlainData(
                            httpRequest, plainInjectionData);
                }

                if(!signedInjectionData.isEmpty()) {
                    httpRequest = injector.injectSignedData(httpRequest,
                            signedInjectionData);
                }

                // The rewritten header is encoded as UTF-8; if it no longer fits in maxBufferSize
                // the overflow is caught below and the original request is sent instead.
                injectionBuffer.put(
                        httpRequest.getBytes(StandardCharsets.UTF_8));
                injectionBuffer.flip();

                channel.onInjectComplete(this);
            } catch (BufferOverflowException boe) {
                src.flip();

                channel.onSkipHTTPRequest(this);
            } catch (SignedDataException | SignatureException se) {
                LOG.log(Level.FINE, "Unable to sign the injected data {0}", se);

                channel.onChannelCannotInject(this);
            }
        }

        @Override
        public void cancel() {
            complete(AsyncStatus.CANCELLED);
        }

        @Override
        public Executor executor() {
            return AsyncHTTPInjectorChannel.this.dispatcher.executor();
        }

        public ByteBuffer getInjectionBuffer() {
            return injectionBuffer;
        }

        public BufferHTTPOp getBufferOp(){
            return bufferOp;
        }
    }

    /**
     * Sends bytes to the subchannel without parsing, capped at the current writethrough count, and
     * records how many so onWriteThroughComplete can reduce the count.
     */
    public final class WriteThroughOp extends AsyncWriteOp {

        /**
         * -1 until start() runs; then the size of the slice handed to the subchannel.
         */
        private int bytesWrittenThrough = -1;
        private final BufferHTTPOp bufferOp;

        public WriteThroughOp(Runnable completion, ByteBuffer src) {
            this(completion, src, null);
        }

        public WriteThroughOp(Runnable completion, ByteBuffer src,
                BufferHTTPOp bufferOp) {
            super(completion, src);

            this.bufferOp = bufferOp;
        }

        @Override
        public void start() {

            final AsyncHTTPInjectorChannel channel =
                    AsyncHTTPInjectorChannel.this;
            final int writethroughBytes = channel.writethroughByteCount.get();

            ByteBuffer writethroughBuffer;

            // With a count smaller than what is available only that many bytes go out and src is
            // advanced past them; e.g. count 100 with 250 remaining sends 100 and leaves 150 in
            // src for the next BufferHTTPOp. A permanent count, or one covering all of src, sends
            // everything.
            if(writethroughBytes != -1
                    && writethroughBytes < src.remaining()) {
                int writethroughEnd = src.position() + writethroughBytes;

                writethroughBuffer = src.duplicate();
                writethroughBuffer.limit(writethroughEnd);
                src.position(writethroughEnd);
            }
            else {
                writethroughBuffer = src;
            }

            AsyncWriteOp subWriteOp = channel.subChannel.output().write(
                    null, writethroughBuffer);

            // The sub-write is created with a null completion and given one here, so
            // onWriteThroughComplete runs when the subchannel finishes.
            subWriteOp.completion(
                    () -> channel.onWriteThroughComplete(this, subWriteOp));

            // Taken from the slice before the sub-write is scheduled.
            bytesWrittenThrough = writethroughBuffer.remaining();

            executor().execute(() -> subWriteOp.start());
        }

        @Override
        public void cancel() {
            complete(AsyncStatus.CANCELLED);
        }

        @Override
        public Executor executor() {
            return AsyncHTTPInjectorChannel.this.dispatcher.executor();
        }

        public int getBytesWrittenThrough() {
            return bytesWrittenThrough;
        }

        public BufferHTTPOp getBufferOp(){
            return bufferOp;
        }
    }

    /**
     * When the mode is off, the count is set and the mode turned on. When on,
     * WRITETHROUGH_PERMANENT replaces any count, a permanent count is never changed, and other
     * lengths are added, e.g. 200 owed plus a skipped 80-byte header gives 280.
     */
    private void enableWritethroughMode(int length){
        if (writethroughModeEnabled.get()) {
            if (length == WRITETHROUGH_PERMANENT) {
                writethroughByteCount.set(length);
            } else if (writethroughByteCount.get()
                    != WRITETHROUGH_PERMANENT) {
                writethroughByteCount.addAndGet(length);
            }
        } else {
            writethroughByteCount.set(length);
            writethroughModeEnabled.set(true);
        }

    }

    /**
     * Resetting the count to the sentinel has no effect while the flag is off, because write() and
     * BufferHTTPOp test the flag before the count.
     */
    private void disableWritethroughMode(){
        writethroughModeEnabled.set(false);
        writethroughByteCount.set(WRITETHROUGH_PERMANENT);
    }

    /**
     * Closes the channel and, if an op is given, completes it with ERROR; a failed close is only
     * logged so the op still completes.
     */
    private void onCloseRequired(String reason, AsyncWriteOp op){
        LOG.log(Level.WARNING, "Closing channel {0} : {1}", new Object[]{this,
            reason});

        try {
            close();
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed to closed channel {0} : {1}",
                    new Object[]{this, ioe});
        }

        if (op != null) {
            op.complete(AsyncStatus.ERROR);
        }
    }

    private void onWritethroughRequired(int length, Runnable completion,
            ByteBuffer src, BufferHTTPOp parentBufferOp) {

        final AsyncHTTPInjectorChannel channel
                = AsyncHTTPInjectorChannel.this;

        // The count is updated before the WriteThroughOp is scheduled, so it reads the new count
        // when it starts.
        channel.enableWritethroughMode(length);

        AsyncWriteOp writeThroughOp = new WriteThroughOp(completion, src,
                parentBufferOp);

        dispatcher.executor().execute(() -> writeThroughOp.start());
    }

    private void onHTTPRequestAvailable(BufferHTTPOp bufferOp) {

        AsyncWriteOp injectOp = new InjectionWriteOp(bufferOp);

        dispatcher.executor().execute(() -> injectOp.start());
    }

    private void onSkipHTTPRequest(InjectionWriteOp injectOp){
        LOG.log(Level.FINE, "Not injecting into {0} for {1} bytes",
                new Object[]{this, writethroughByteCount});

        // Rewinds writeBuffer to the mark at the start of the buffered data, so the original
        // header and any body go through unchanged; the length of the injection op's buffer is
        // added to the writethrough count.
        writeBuffer.reset();

        onWritethroughRequired(injectOp.buffer().remaining(),
                injectOp.completion(), writeBuffer, injectOp.getBufferOp());
    }

    private void onChannelCannotInject(InjectionWriteOp injectOp){
        LOG.log(Level.FINE, "Channel {0} cannot inject,"
                + " permanent writethrough enabled", this);

        // Same rewind as onSkipHTTPRequest, but writethrough becomes permanent so this channel
        // does not parse again.
        writeBuffer.reset();

        onWritethroughRequired(
                WRITETHROUGH_PERMANENT, injectOp.completion(),
                writeBuffer, injectOp.getBufferOp());
    }

    private void onInjectComplete(InjectionWriteOp writeOp){

        // Sends the rewritten header; completion goes to onSubChannelWriteComplete along with the
        // BufferHTTPOp, whose writeBuffer position is already past the header.
        AsyncWriteOp subWriteOp = subChannel.output().write(
                null, writeOp.getInjectionBuffer());
        subWriteOp.completion(() -> onSubChannelWriteComplete(
                writeOp, subWriteOp, writeOp.getBufferOp()));

        dispatcher.executor().execute(() -> subWriteOp.start());
    }

    private void onWriteThroughComplete(WriteThroughOp writeOp,
            AsyncWriteOp subWriteOp) {

        // A counted writethrough is reduced by the bytes just sent: 0 left turns the mode off so
        // the next bytes are parsed, a positive rest is stored (e.g. 300 minus 120 leaves 180),
        // and a negative result makes it permanent; a permanent count is left alone.
        int writethroughRemaining = writethroughByteCount.get();

        if (writethroughRemaining != WRITETHROUGH_PERMANENT) {

            writethroughRemaining -= writeOp.getBytesWrittenThrough();

            if (writethroughRemaining == 0) {
                disableWritethroughMode();
            }
            else if (writethroughRemaining > 0) {
                writethroughByteCount.set(writethroughRemaining);
            }
            else {
                enableWritethroughMode(WRITETHROUGH_PERMANENT);
            }
        }

        onSubChannelWriteComplete(writeOp, subWriteOp, writeOp.getBufferOp());
    }

    private void onSubChannelWriteComplete(AsyncWriteOp writeOp,
            AsyncWriteOp subWriteOp, BufferHTTPOp bufferOp) {

        // A negative status closes the channel and is passed on to the parent op and to this op's
        // completion.
        if (subWriteOp.status() < 0) {
            LOG.log(Level.WARNING, "Subchannel write to {0} failed with {1}",
                    new Object[]{subWriteOp.getOpId(), subWriteOp.status()});

            onCloseRequired("Failed while writing to subchannel", null);

            // write-through ops started directly from write() have no parent
            if (bufferOp != null) {
                bufferOp.status(subWriteOp.status());
            }

            writeOp.complete(subWriteOp.status());
        }
        else if (writeBuffer.hasRemaining()) {
            // compact moves the unsent bytes to the front and leaves the buffer in fill mode, as
            // BufferHTTPOp.start expects.
            writeBuffer.compact();

            // The next op carries the caller's original buffer and completion, so the caller's
            // completion runs when the leftover bytes are handled.
            ByteBuffer nextSrc = (bufferOp == null)
                    ? writeOp.buffer() : bufferOp.buffer();

            BufferHTTPOp nextWriteOp = new BufferHTTPOp(
                    writeOp.completion(), nextSrc);

            dispatcher.executor().execute(() -> nextWriteOp.start());
        }
        else {
            // Everything was sent; compact on an empty buffer returns it to fill mode from
            // position 0.
            writeBuffer.compact();
            writeOp.complete(0);
        }
    }
}
