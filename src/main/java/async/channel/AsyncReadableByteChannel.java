package async.channel;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * An asynchronous readable byte channel.
 */
public interface AsyncReadableByteChannel
{
	/**
	 * Read an source into dst starting from the last dst.position(). If the operation
	 * succeeds, the result of {@link AsyncReadOp#buffer()} should be accessed
	 * by creating a duplicate ByteBuffer and using {@link ByteBuffer#flip()} 
	 * to reset all marks (ie duplicate().flip()).
	 *   
	 * Only one read operation may be executed per {@link AsyncReadableByteChannel}.
	 * However, implementations should execute the method asynchronously.
	 * The fact that only one read operation may be outstanding is implementation 
	 * dependent. However, prolonged usage of multiple concurrent reads is highly
	 * discouraged.
	 *  
	 * @param completion A runnable to execute upon the operation completing
	 * @param dst A bytebuffer where data should be read to.
	 * @return an AsyncReadOp for the read operation
	 */
	public AsyncReadOp read(Runnable completion, ByteBuffer dst);
	
	/**
	 * @return
	 * An textual ID for the channel., typically a socket address.
	 */
	public String getID();
	
	/**
	 * @return
	 * A version of {@link AsyncReadableByteChannel#getID()}
	 * with any possible additional information that could be useful
	 * in identifying the channel (eg. a channel namespace address
	 * beyond the socket address. (Ex. SEDAChannel).
	 */
	public String getIDDetails();
	
	/**
	 * @return
	 * A string representation of the address the channel reads from
	 * or null.
	 *
	 */
    public String getReadAddress();
    
    /**
     * @return
     * The number of bytes read by the channel or
     * <=0 if no bytes have been read, or the protocol does not support such.
     * 
     */
    public long getBytesRead();
    
    /**
     * Set any needed additional information about the channel. (Ex. for tracing)
     */
    public void setAdditionalInfo(HashMap<String, String> info);
    
    /**
     * @return
     * Any needed information about the channel (Ex. for tracing)
     */
    public HashMap<String, String> getAdditionalInfo();
	
	/**
	 * @return
	 * The time the channel was last used for a read. 0 if not used. 
	 */
	public long getLastReadActivity();
}
