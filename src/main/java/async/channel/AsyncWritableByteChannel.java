package async.channel;

import java.nio.ByteBuffer;

/**
 * An asynchronous writable byte channel. The {@link AsyncWriteOp#buffer()}
 * holds the bytes to write.
 *
 */
public interface AsyncWritableByteChannel {
	/**
	 * Write an source into sink starting from the last src.position(). If the operation
	 * succeeds, the result of {@link AsyncWriteOp#buffer()} should be accessed
	 * by creating a duplicate ByteBuffer and using {@link ByteBuffer#flip()} 
	 * to reset all marks (ie duplicate().flip()).
	 *   
	 * Only one write operation may be executed per {@link AsyncWritableByteChannel}.
	 * However, implementations should execute the method asynchronously.
	 * The fact that only one write operation may be outstanding is implementation 
	 * dependent. However, prolonged usage of multiple concurrent writes is highly
	 * discouraged.
	 *  
	 * @param completion A runnable to execute upon the operation completing
	 * @param src A bytebuffer where data should be written from.
	 * @return an AsyncWriteOp for the write operation
	 */
	public AsyncWriteOp write(Runnable completion, ByteBuffer src);
	
    /**
     * @return
     * A textual ID for the channel., typically a socket address.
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
     * A string representation of the address a channel writes to
     * or null.
     * 
     */
    public String getWriteAddress();

    /**
     * @return
     * The number of bytes written by the channel or
     * <=0 if no bytes have been written, or the protocol does not support such.
     * 
     */
    public long getBytesWritten();
    
    /**
	 * @return
	 * The time the channel was last used for a write. 0 if not used. 
	 */
	public long getLastWriteActivity();
}
