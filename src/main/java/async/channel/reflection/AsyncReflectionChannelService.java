package async.channel.reflection;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.channel.reflection.commands.ReflectionCommand;
import async.channel.reflection.output.HTTPErrorReporter;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A service that provides a basic interface for monitoring and managing 
 * channel networks while they are running.  The interface is a generic HTTP
 * interface supporting GET, PUT and DELETE requests.  A reflection service listens for 
 * new connections made to its sub service.  Reflection never initiates a 
 * connection to an output service.  
 * 
 * The structure of a reflection service is as follows:
 * 
 * <reflection>
 *      <subService>void<subService/>
 *      <binding>void</binding>
 * </reflection>
 * 
 * A Reflection Channel accepts connections from a subService with an optional
 * binding.  
 */
public class AsyncReflectionChannelService extends AsyncSubChannelService {

    private static final Logger log = Logger.getLogger(AsyncReflectionChannelService.class.getName());
    
    /**
     * Synchronized because executors add and remove themselves from completion callbacks while
     * cancel() copies the list.
     */
    private List<ReflectionCommandExecutor> executingCommands = Collections.synchronizedList(new ArrayList<ReflectionCommandExecutor>());
    
    private AsyncListenOp subListener;
    private AsyncAcceptOp subAcceptOp;
    
    private Map<String, Object> idMap;
    
    /**
     * Reads one HTTP request from an accepted channel, executes the matching
     * command, writes the response and closes the channel.
     */
    public class ReflectionCommandExecutor extends AsyncOp{
        
        private final AsyncChannel channel;
        private final Charset ascii = Charset.forName("ASCII");
        
        /**
         * Only one read is parsed, so the request line must arrive in the first read of at most
         * 1024 bytes.
         */
        private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);
        private ByteBuffer writeBuffer;
        private AsyncReadOp readOp;
        private AsyncWriteOp writeOp;
        
        /**
         * Create an executor for a request arriving on the given channel
         * @param completion run when the executor completes
         * @param channel the accepted channel
         */
        public ReflectionCommandExecutor(Runnable completion, AsyncChannel channel) {
            super(completion);
            this.channel = channel;
        }

        @Override
        public void cancel() {
            // Either op may still be null, depending on how far the request got.
            if (readOp != null){ readOp.cancel(); }
            if (writeOp != null){ writeOp.cancel(); }
            
            if(channel != null){
                try {
                    channel.close();
                } catch (IOException iox) {
                    log.log(Level.SEVERE, "Failed to close accepted channel: {0}", iox.toString());
                }
            }
            
            complete(AsyncStatus.CANCELLED);
        }

        @Override
        public Executor executor() {
            return AsyncReflectionChannelService.this.executor();
        }

        @Override
        public void start() {
            // Registered here so cancel() reaches it. The EXPIRED path removes it before calling
            // start() again, so it is listed once.
            executingCommands.add(this);
            readOp = channel.input().read(new Runnable(){
                @Override
                public void run() {
                    onReadRequestComplete();
                }
            }, readBuffer);
            readOp.start();
        }

        private void onReadRequestComplete() {
            // A non-negative status means the read succeeded.
            if(readOp.status() >= 0){
                parseReadBuffer();
                writeOp = channel.output().write(new Runnable(){
                    @Override
                    public void run() {
                        // A write may send only part of the buffer, so it is reissued on the same
                        // buffer until position reaches limit.
                        if(writeOp.status() >= 0 && writeBuffer.position() < writeBuffer.limit()){
                            writeOp = channel.output().write(this, writeBuffer);
                            writeOp.start();
                        }else{
                            onWriteResponseComplete();
                        }
                    }
                }, writeBuffer);
                writeOp.start();
            }else if(readOp.status() == AsyncStatus.EXPIRED){
                // An expired read is retried on the same buffer and channel.
                executingCommands.remove(this);
                start();
            }else{
                // Any other read failure closes the channel without writing. The completion status
                // then comes from readOp, since writeOp is null.
                onWriteResponseComplete();
            }
        }

        private void parseReadBuffer() {
            
            // Switches the buffer from filling to reading the bytes received.
            this.readBuffer.flip();
            CharBuffer cb = ascii.decode(readBuffer);
            String req = cb.toString();
            
            // "GET /route HTTP/1.1" splits into method, URI and version. The version must be
            // HTTP/d.d with single digits, and leading whitespace gives an empty first field, so
            // such requests get 400.
            String[] fields = req.split("\\s");
            if (fields.length >= 3 && fields[2].matches("HTTP/\\d\\.\\d")) {
                String method = fields[0];
                String requestURI = fields[1];
                executeCommand(method, requestURI); 
            }else{
                writeBuffer = ascii.encode(HTTPErrorReporter.createErrorReport(400, "Bad Request", "The request is not an HTTP request"));
            }
        }

        private void executeCommand(String method, String requestURI) {            
            // A null command means no branch matched the URI and method, and it is answered with
            // 404.
            ReflectionCommand cmd = ReflectionCommandFactory.createCommand(requestURI, method, idMap);
            CharBuffer httpResponse;
            if (cmd != null) {
                httpResponse = cmd.execute();
            }else{
                httpResponse = HTTPErrorReporter.createErrorReport(404, "Resource Not Found", "The requested URL " + requestURI + " does not relate to a REST resource on this server");
            }
            writeBuffer = ascii.encode(httpResponse);
        }

        private void onWriteResponseComplete() {
            try {
                channel.close();
            } catch (IOException iox) {
                log.log(Level.SEVERE, "Failed to close accepted channel: {0}", iox.toString());
            }
            executingCommands.remove(this);
            // The write status is reported if a write was started, otherwise the read status.
            complete(writeOp != null ? writeOp.status() : readOp.status());
        }
        
    }
        

    /**
     * A new Reflection service instance
     * @param completion Final task when a reflection service fails or terminates
     */
    public AsyncReflectionChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Listening is not supported by the reflection service; connections are
     * accepted from its sub service instead.
     * 
     * @param completion
     * @param binding
     * @return always null
     */
    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        // Callers get no listen op, so connections only come through the sub service.
        return null;
    }

    /**
     * Cancel any commands that are currently executing and terminating the
     * listen op while doing so. 
     */
    @Override
    public void cancel() {
        if(subListener != null){ subListener.cancel(); }
        // Iterates a copy because cancelling a command can remove it from the list.
        for(ReflectionCommandExecutor cmd : new ArrayList<ReflectionCommandExecutor>(executingCommands)){
            cmd.cancel();
        }
        complete(AsyncStatus.CANCELLED);
    }

    /**
     * Get the appropriate executor for clients of this service channel. The 
     * executor not only provides thread pooling for channel operations, but
     * also manages thread contexts for asynchronous IO.
     * 
     * @return the executor of the sub listener
     */
    @Override
    public Executor executor() {
        // Valid only after start() has created the sub listener.
        return subListener.executor();
    }

    /**
     * Start the subservice and then start accepting connections from the 
     * subservice to reflect.
     */
    @Override
    public final void start(){
        // super.start() runs first. A missing sub service then fails this service with ERROR.
        super.start();
        
        if(subService == null){
            complete(AsyncStatus.ERROR);
            return;
        }
        
        subListener = subService.listen(new Runnable(){
            @Override
            public void run() {
                onSubListenerComplete();
            }
        }, subBinding);
        
        if(subListener == null){
            complete(AsyncStatus.NORESOURCE);
            return;
        }
        
        subListener.start();
        
        // Accept is requested only after the sub listener has started.
        subAcceptOp = subListener.accept(new Runnable(){
            @Override
            public void run() {
                onSubAcceptComplete();
            }
        });
        
        if(subAcceptOp == null){
            complete(AsyncStatus.NORESOURCE);
            return;
        }
        subAcceptOp.start();
    }

    /**
     * If the sub listen op completes, complete the reflection model with the
     * same status.
     */
    private void onSubListenerComplete(){
        complete(subListener.status());
    }
    
    /**
     * The completion handler for a subAcceptOp
     */
    private void onSubAcceptComplete(){
        int s = subAcceptOp.status();
        // A cancelled accept ends accepting: the op is dropped and not restarted.
        if(s == AsyncStatus.CANCELLED){
            subAcceptOp = null;
            return;
        }
        
        // Lack of resources ends the whole service with that status.
        if(s == AsyncStatus.NORESOURCE){
            log.severe("Accept failed: No Resource");
            complete(s);
            return;
        }
        
        // Other failures are retried with the same accept op.
        if(s < 0){
            log.fine("Accept failed: "+AsyncStatus.toString(s)+". Restarting.");
            subAcceptOp.start();
            return;
        }
        
        // The accepted channel is taken before the op is restarted below.
        ReflectionCommandExecutor cmd = new ReflectionCommandExecutor(new Runnable(){
            @Override
            public void run() {
                onCommandComplete();
            }
        }, subAcceptOp.result());
        cmd.start();
        
        // Restarted only after handing off, so one accept is pending at a time.
        subAcceptOp.start();
    }
    
    private void onCommandComplete(){
        
    }
    
    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException{
        super.initialize(element, idMap);
        // Kept so each command can look up configured objects.
        this.idMap = idMap;
    }
    
    /**
     * Print a summary of the Reflection service.  Includes subservice and 
     * sub binding.
     * 
     * @return the summary
     */
    @Override
    public String toString(){
        return subService + (subBinding != null ? ":" + subBinding : "") + " <- Reflection"; 
    }
    
}
