package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.SurfaceHolder;

import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper class around {@link android.media.MediaCodec} to ease its handling.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HardwareCodec
{
	/** MIME type of H.264 (AVC) video data */
	public static final String MIME_TYPE_H264 = "video/avc";
	
	// use a tag for logs
    private static final String TAG = "HardwareCodec";
    
    // a globally kept list of MediaCodec per MIME type
    private static HashMap<String, MediaCodec>								sMediaCodecPerType	= new HashMap<String, MediaCodec>();
    // a globally kept list of DTS offset
    private static HashMap<String, Long>									sDtsOffsetPerType	= new HashMap<String, Long>();
    // a globally kept list of enqueued frames
    private static HashMap<String, Integer>									sEnqueuedPerType	= new HashMap<String, Integer>();
    // a globally kept list of delivered buffers
    private static HashMap<String, SparseBooleanArray>						sOutputsPerType		= new HashMap<String, SparseBooleanArray>();
    // the surface used by all active instances
    private static WeakReference<SurfaceHolder>								sCurrentSurface		= null;
    // true before Lollipop, where codec buffers are fetched as arrays
    private static boolean													sOldAPI				= Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    
    // the Android codec implementation
    private MediaCodec														mCodec				= null;
    // the format of the stream to decode
    private MediaFormat														mFormat				= null;
    // the format of the produced buffers
    private MediaFormat														mOutputFormat		= null;
    // the stream type
    private String															mType				= null;
    // true is the stream is encrypted
    private boolean															mEncrypted			= false;
    // the NAL unit length size
    private int																mNalUnitLengthSize	= 4;
    // true if we have signaled end of stream
    private boolean															mEndOfStreamSignaled	= false;
    // true if EOS was received
    private boolean															mEndOfStreamReceived	= false;
    // the input buffers, pre-Lollipop API
    private ByteBuffer[]													mInputBuffers		= null;
    // the output buffers, pre-Lollipop API
    private ByteBuffer[]													mOutputBuffers		= null;
    // the SPS
    private ByteBuffer														mSPS				= null;
    // the PPS
    private ByteBuffer														mPPS				= null;
    // the initialisation data...
    private ByteBuffer														mInitData			= null;
    // true if SPS and PPS were sent to the codec
    private boolean															mSentPPS			= false;
    // the current offset to apply to timestamps, to make the first frame start at pts=0
    private long															mDtsOffset			= -1;
    // the number of queued buffers
    private int																mEnqueued			= 0;
    // the max size of an input
    private int																mMaxInputSize		= -1;
    // true if the first valid (which can be decoded) frame was found
    private boolean															mStarted			= false;
    // true is stream is AVC
    private boolean															mIsAvc				= false;
    // true once the codec was started
    private boolean															mCodecStarted		= false;
    // the surface we render to
    private SurfaceHolder													mSurface			= null;
    // last timestamp from the previous frame
    private long															mLastPts			= -1;
    // last decode timestamp from the previous frame
    private long															mLastDts			= 0;
    // needed to be able to return DROP results from decode buffer (there's no way at the time to return both pts and DROP)
    private int[]															mDrop				= new int[1];
    // signals if codec is reordering frames
    private boolean															mReorder			= false;
    // true once a picture was received from the codec
    private boolean															mGotPic				= false;
    // a map for already output frames/surface
    private HashMap<Integer, Boolean>										mOutputed			= new HashMap<Integer, Boolean>();
    // Map to remember DTS <-> PTS relationships
    private HashMap<Long, Long>												mDtsToPts			= new HashMap<Long, Long>();
    // size of output queue
    private int																mCacheSize			= 1;
    // the output buffers
    private List<Object[]>													mOutputs			= new ArrayList<Object[]>();
    
    /**
     * The constructor.
     * 
     * @param type is the MIME type of the stream
     * @param surface is the surface to render to
     * @param drm information, needed if the stream is encrypted with low level DRM
     * @param width is the width of the video, merely for allocation and performance purpose
     * @param height is the height of the video, merely for allocation and performance purpose
     * @param initStream data need to start decoding at the beginning of the stream
     * @throws Exception in case the provided configuration cannot be decoded
     */
    public HardwareCodec(String type, SurfaceHolder surface, MediaCrypto drm, int width, int height, ByteBuffer initStream) throws Exception
    {
		mType = type;
		mFormat = new MediaFormat();
		mSurface = surface;
		prepareMediaFormat(type, width, height, initStream);
		
        // check if current Surface is the same, if not, release existing MediaCodecs and create a new one
        if(sCurrentSurface == null || sCurrentSurface.get() == null || sCurrentSurface.get() != surface || sCurrentSurface.get().getSurface() != surface.getSurface())
        {
        	// Codecs are configured with a surface, so cached codecs from another surface cannot
        	// be reused and are all released.
        	Iterator<MediaCodec> iterator = sMediaCodecPerType.values().iterator();
        	while(iterator.hasNext())
        	{
        		MediaCodec codec = iterator.next();
        		if(codec != null)
        		{
        			codec.release();
        		}
        	}
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOutputsPerType.clear();
        }
        
        // check if we have a codec instance for this MIME type
        Long oldDtsOffset = sDtsOffsetPerType.remove(type);
        // The cached entries are removed, so this instance owns the codec and its state until
        // close() stores them again.
        Integer oldEnqueued = sEnqueuedPerType.remove(type);
        
    	// check if we have already created a MediaCodec for this stream type
    	MediaCodec oldCodec = sMediaCodecPerType.remove(type);
    	
        // A reused codec is already running and keeps the format and crypto it was configured
        // with; mCodecStarted prevents a second start().
        if(oldCodec != null)
        {
        	try
            {
    	        if(sOldAPI)
    	        {
    	        	mInputBuffers = oldCodec.getInputBuffers();
    	        	mOutputBuffers = oldCodec.getOutputBuffers();
    	        }
	        	mCodec = oldCodec;
	        	mCodecStarted = true;
	        	
	        	// also restore dts offset and enqueued buffers number
	        	if(oldDtsOffset != null)
	        	{
	        		mDtsOffset = oldDtsOffset;
	        	}
	        	if(oldEnqueued != null)
	        	{
	        		mEnqueued = oldEnqueued;
	        	}
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception when trying to reuse codec: "+e.getMessage());
                e.printStackTrace();
            }
        	finally
            {
            	// The cached codec is released only if it was not adopted.
            	if(mCodec == null)
	            {
	                oldCodec.release();
	            }
            }
        }
        
        // we don't have or could not get a MediaCodec, create a new one!
        if(mCodec == null)
        {
    		Log.i(TAG, "creating a new codec");
        	mCodec = MediaCodec.createDecoderByType(type);
        	// Only a newly created codec sets mEncrypted from drm.
        	if(drm != null)
        	{
        		mEncrypted = true;
        	}
        	
            try
            {
            	mCodec.configure(mFormat, surface.getSurface(), drm, 0);
            }
            catch(Exception e)
            {
                // cannot configure decoder!! => close decoder
	    		mCodec.release();
                e.printStackTrace();
                // rethrow
                throw new Exception("could not init codec "+e.getMessage());
            }
        }
    }
    
    /**
     * Internal method preparing the {@link android.media.MediaFormat} taking into account options set to this decoder
     * 
     * @param type is the MIME type for the provided stream
     * @param width is the width
     * @param height is the height
     * @param initStream the initialisation data
     */
    private void prepareMediaFormat(String type, int width, int height, ByteBuffer initStream)
    {
        // configure format
        mFormat.setString(MediaFormat.KEY_MIME, type);
        // Unknown sizes fall back to 1920x1080.
        if(width > 0)
        {
            mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        }
        else
        {
            mFormat.setInteger(MediaFormat.KEY_WIDTH, 1920);
        }
        if(height > 0)
        {
            mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        }
        else
        {
            mFormat.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        }
        // also setup max size
        mFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, Math.max(1920, width));
        // The maximum size is at least 1920x1080, e.g. width 3840 gives 3840 and width 1280 gives
        // 1920.
        mFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, Math.max(1080, height));
        
        // extract H264 initialisation information, if applicable
        if(initStream != null && MIME_TYPE_H264.equalsIgnoreCase(type))
        {
        	try
        	{
                extractH264Info(mFormat, initStream);
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		Log.e(TAG, "error extracting H264 info!");
        	}
        }
    }
    
    /**
     * Extracts the NAL unit length size, SPS and PPS from AVC initialisation data.
     * 
     * @param format in which to store the init data
     * @param initStream the initialisation data buffer
     */
    private void extractH264Info(MediaFormat format, ByteBuffer initStream)
    {
    	// Only an avcC record, which starts with version 1, is parsed; otherwise mIsAvc stays
    	// false and packets reach the codec unchanged. An exception here is caught by the caller,
    	// with mIsAvc and mNalUnitLengthSize possibly already set.
    	if(initStream.get(0) == 0x01)
    	{
    		if(initStream.capacity() < 7)
    			throw new InvalidParameterException("Extradata too small");
    		mIsAvc = true;
    		// The low 2 bits hold the length size minus one, e.g. 0xFF gives 4.
    		mNalUnitLengthSize = (initStream.get(4) & 0x3) + 1;
    		// The low 5 bits hold the SPS count; each SPS and PPS is preceded by a 16-bit
    		// big-endian size. Only the last of each is kept.
    		int sps_count = initStream.get(5) & 0x1f;
    		
    		initStream.position(6);
    		for(int i = 0;i < sps_count;i++)
    		{
    			int size = initStream.getShort() & 0xffff;
    			if(size > initStream.remaining())
    				throw new InvalidParameterException("SPS size exceeds extradata");
    			ByteBuffer sps = ByteBuffer.allocate(size);
                sps.order(ByteOrder.BIG_ENDIAN);
    			initStream.get(sps.array(), sps.arrayOffset(), size);
    			mSPS = sps;
    		}
    		int pps_count = initStream.get();
    		for(int i = 0;i < pps_count;i++)
    		{
    			int size = initStream.getShort() & 0xffff;
    			if(size > initStream.remaining())
    				throw new InvalidParameterException("PPS size exceeds extradata");
                ByteBuffer pps = ByteBuffer.allocate(size);
                pps.order(ByteOrder.BIG_ENDIAN);
    			initStream.get(pps.array(), pps.arrayOffset(), size);
    			mPPS = pps;
    		}
    		
    		if(mSPS != null && mPPS != null)
    		{
    			// clear() rewinds the position to 0 so the full parameter set is copied later.
    			mSPS.clear();
    			mPPS.clear();
    		}
    	}
    }
    
    /**
     * Internal method used to enqueue an input buffer to the codec.
     * 
     * @param input is the buffer
     * @param info crypto information, for encrypted streams
     * @param dts is the decoding timestamp
     * @param pts is the presentation timestamp
     * @param duration of the sample
     * @param flags of the buffer
     * @param discard target
     * @param drop out result, as we cannot output information cumulated with PTS
     * @return false if no input buffer was available, true otherwise
     */
    @SuppressLint("NewApi")
	private boolean enqueueInputBuffer(ByteBuffer input, MediaCodec.CryptoInfo info, long dts, long pts, long duration, int flags, int discard, int[] drop)
    {
    	boolean result = true;
    	boolean drop_frame = false;
    	int codec_flags = 0; // flags
    	// A flags value of 1 marks a sync frame; any other value queues the buffer without flags.
    	if(flags == 1)
    	{
    		codec_flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    	}
    	
    	// start codec here
		if(!mCodecStarted)
		{
			try
			{
                // The codec is started on the first packet unless a reused codec is already
                // running.
                mCodec.start();
                mCodecStarted = true;
                // set the buffers
                if(sOldAPI)
                {
                    // get the buffers
                    mInputBuffers = mCodec.getInputBuffers();
                    mOutputBuffers = mCodec.getOutputBuffers();
                }
			}
			catch(Exception e)
			{
				Log.e(TAG, "could not start codec !!, dumping packet");
				// Returns true so the packet counts as consumed and is dumped instead of being
				// retried.
				return true;
			}
		}

		// dequeue buffer
        int buf = -1;
        try
        {
        	// Waits up to 10 ms for a free input buffer.
        	buf = mCodec.dequeueInputBuffer(10000);
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Illegal state Exception when calling dequeue buffer: "+e.getMessage());
        }
		if(buf >= 0)
		{
            ByteBuffer buffer = null;
            if(!sOldAPI)
            {
                buffer = mCodec.getInputBuffer(buf);
            }
            else
            {
                buffer = mInputBuffers[buf];
            }
            // mSPS and mPPS buffers when set are already cleared.
            
            if(sOldAPI)
            {
            	// Pre-Lollipop array buffers keep the position and limit of their last use.
            	buffer.clear();
            }
            
            if(input == null)
    		{
    			// A null input queues an empty buffer flagged as end of stream.
    			mCodec.queueInputBuffer(buf, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    		}
            else
            {
        		if(mIsAvc)
        		{
        			/* convert from length-prefixed NAL units to start codes:
        			 * 	- insert SPS and PPS before the first packet
        			 * 	- replace each NAL unit length with a 0x00000001 start code
        			 */
        			
        			if(!mSentPPS && mSPS != null && mPPS != null)
        			{
    					// insert SPS and PPS at the beginning of the buffer
						mSPS.clear();
						mPPS.clear();
						
						// The 8 extra bytes are the two 4-byte start codes, e.g. a 20-byte SPS and
						// a 4-byte PPS need 32 free bytes. If they do not fit, the packet goes
						// without them, and mSentPPS still becomes true once it is queued.
						if(mSPS.remaining() + mPPS.remaining() + 8 <= buffer.remaining())
						{
							// start code
							buffer.put((byte) 0);
							buffer.put((byte) 0);
							buffer.put((byte) 0);
							buffer.put((byte) 1);
        				    buffer.put(mSPS);
        				    
	        				// start code
	        				buffer.put((byte) 0);
	        				buffer.put((byte) 0);
	        				buffer.put((byte) 0);
	        				buffer.put((byte) 1);
        				    buffer.put(mPPS);
						}
						else
						{
							Log.w(TAG, "SPS and PPS do not fit in input buffer");
						}
        			}
            			
        			while(input.remaining() > 0)
        			{
        				int size = 0;
        				if(mNalUnitLengthSize == 4)
        				{
        					// getInt and getShort read in the input buffer's byte order,
        					// big-endian unless it was changed.
        					size = input.getInt();
        				}
        				else if(mNalUnitLengthSize == 2)
        				{
        					size = input.getShort() & 0xffff;
        				}
        				else
        				{
	    	        		byte[] bsize = new byte[mNalUnitLengthSize];
	    	        		input.get(bsize);
	    	        		for(int i = 0;i < mNalUnitLengthSize;i++)
	    					{
	    						// Other length sizes are read big-endian byte by byte, e.g. the 3
	    						// bytes 00 01 02 give 258.
	    						size += (bsize[i] & 0xff) << (8 * (mNalUnitLengthSize-i-1));
	    					}
        				}
        				
	    	        	// The 4 reserved bytes hold the start code written before the unit. On an
	    	        	// invalid size the remaining units are skipped, but what was already
	    	        	// copied is still queued.
	    	        	if(size < 0 || size > input.remaining() || size > buffer.remaining() - 4)
	    	        	{
	    	        		Log.w(TAG, "invalid size for NAL unit: "+size);
	    	        		break;
	    	        	}
	    	        	
	    	        	// check for priority
	    	        	if(!mStarted || discard >= 0)
	    	        	{
		    	        					// retrieve NAL and NAL type
		    					        	byte[] tmp = new byte[Math.min(size, 16)];
		    					        	// Slice headers are parsed only while waiting for the
		    					        	// first IDR frame or when a discard target is set; 16
		    					        	// bytes cover the NAL header byte and the first two
		    					        	// Exp-Golomb fields of a slice header.
		    					        	int slice_type;
		    					        	CAVLCReader reader = null;
		    					        	try
		    					        	{
		    					        		// The mark saves the unit's start so the header
		    					        		// bytes read here are not lost.
		    					        		input.mark();
		    					        		input.get(tmp);
		    					        		reader = new CAVLCReader(new ByteArrayInputStream(tmp));
		    					        		int type = reader.readByte() & 0x1F;
		    					        		switch(type)
		    					        		{
    					        				case 1:	// handle priority
    					        			        reader.readUE("first_mb_in_slice");
    					        				    slice_type = reader.readUE("slice_type");
    					        				    // slice_type 5 to 9 mean the same types as 0 to 4,
    					        				    // applied to every slice of the picture.
    					        				    if(slice_type > 4)
    					        				    {
    					        				    	slice_type -= 5;
    					        				    }
    					        				    
    					        				    boolean drop_nal = false;
    					        				    switch(slice_type)
    					        				    {
	    					        				    case 0: // P
	    					        				    	if(discard >= 24)
	    					        				    	{
	    					        				    		drop_nal = true;
	    					        				    	}
	    					        				    	break;
	    					        				    case 1: // B
	    					        				    	if(discard >= 16)
	    					        				    	{
	    					        				    		drop_nal = true;
	    					        				    	}
	    					        				    	break;
	    					        				    case 2: // I
	    					        				    	if(discard >= 32)
	    					        				    	{
	    					        				    		drop_nal = true;
	    					        				    	}
	    					        				    	break;
    					        				    }
    					        				    	
    					        				    if(drop_nal)
    					        				    {
    					        				    	// skip this NAL unit
    					        				    	drop_frame = true;
	    					        				    input.reset();
		        							        	input.position(input.position() + size);
		        							        	// The finally block below resets to this mark, so
		        							        	// moving it past the skipped NAL unit keeps the
		        							        	// skip; otherwise the reset would rewind to the
		        							        	// unit's start.
		        							        	input.mark();
		        							        	continue;
    					        				    }
    					        				    
    					        				    break;
    						        			case 5: // IDR, mark start
    						        				mStarted = true;
    						        				// The first IDR's pts becomes the offset, so
    						        				// timestamps given to the codec start at 0; it is
    						        				// added back when output is dequeued.
    						        				if(mDtsOffset == -1)
    						        				{
    	    											mDtsOffset = pts;
    						        				}
    						        				break;
		    					        		}
		    	        						
		    					        	}
		    	        					catch (IOException e)
		    	        					{
		    	        						e.printStackTrace();
		    	        					}
		    					        	finally
		    					        	{
		    					        		// Rewinds to the start of the unit so it is copied
		    					        		// whole.
		    					        		input.reset();
		        					        	if(reader != null)
		        					        	{
		        					        		try
		        					        		{
		        										reader.close();
		        									}
		        					        		catch (IOException e)
													{
		        										e.printStackTrace();
													}
		        					        	}
		    					        	}
		    					        }
		    					        
		    		        			buffer.put((byte) 0);
		    							buffer.put((byte) 0);
		    							buffer.put((byte) 0);
		    							buffer.put((byte) 1);
		    								if(input.position()+size <= input.capacity())
		    								{
		    									try
		    									{
		    										// Limiting the input to this NAL unit makes
		    										// buffer.put copy exactly size bytes; the limit is
		    										// widened again afterwards for the next length
		    										// prefix.
		    										input.limit(input.position()+size);
		    									}
		    									catch(Exception e)
		    									{
		    										e.printStackTrace();
		    										Log.e(TAG, "error setting limit on input, position is "+input.position()+", size to add is "+size+" and capacity is "+input.capacity());
		    									}
		    								}
		    								else
		    								{
		    									Log.e(TAG, "error of input size for this packet");
		    									// Returning true reports the packet as consumed, so
		    									// the caller does not retry it.
		    									return true;
		    								}
		    								buffer.put(input);
		    							input.limit(input.capacity());
        			}
        		}
        		else
        		{
        			if(!mStarted)
        			{
						mStarted = true;
        			}
        			
        			buffer.put(input);
        		}
        		
        		// A dropped NAL unit drops the whole packet: bytes already copied are discarded
        		// and an empty buffer is queued instead. Before the first IDR frame every packet
        		// is queued empty the same way.
        		if(mStarted && !drop_frame)
        		{
    				// SPS and PPS are now sent
    				if(!mSentPPS)
    				{
    					mSentPPS = true;
    				}
    				
    				// update cache size
    				if(pts > dts && duration > 0)
    				{
	    				// Reorder depth in frames, e.g. pts-dts of 2000 with duration 1000 gives
	    				// 3; mCacheSize only grows.
	    				int val = (int)((pts-dts)/duration)+1;
	    				if(val > mCacheSize)
	    				{
	    					mCacheSize = val;
	    				}
    				}
    				
        			try
        			{
        				if(mEncrypted)
        				{
        					// For encrypted data the size and layout come from info, not from the
        					// buffer position.
        					mCodec.queueSecureInputBuffer(buf, 0, info, pts-mDtsOffset, codec_flags);
        				}
        				else
        				{
        					mCodec.queueInputBuffer(buf, 0, buffer.position(), pts-mDtsOffset, codec_flags);
        				}
        				
	    				// Only non-empty buffers count as enqueued, so mEnqueued matches the
	    				// frames the codec should output.
	    				if(buffer.position() > 0)
	    				{
	    					mEnqueued++;
	    				}
        			}
        			catch(Exception e)
        			{
        				Log.e(TAG, "could not enqueue buffer");
        				mEnqueued--;
        			}
        		}
        		else
        		{
        			try
        			{
	        			// A dropped frame keeps its timestamp; other empty buffers use 0.
	        			mCodec.queueInputBuffer(buf, 0, 0, (drop_frame ? pts-mDtsOffset : 0), 0);
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        				Log.e(TAG, "Exception when queuing empty buffer");
        			}
        			if(drop_frame)
        			{
        				// inform calling code we could not decode this one
	    				drop[0] = 1;
        			}
        		}
            }
		}
		else
		{
			// no buffer!!
			// can be an error, can be the queue is full
			result = false;
		}
		
    	return result;
    }
    
    /**
     * Internal method to dequeue buffers from the codec. Will buffer output until the next step.
     * 
     * @param wait is the timeout passed to {@link android.media.MediaCodec#dequeueOutputBuffer(android.media.MediaCodec.BufferInfo, long)}
     */
    @SuppressLint("NewApi")
	private void dequeueBuffer(int wait)
    {
    	boolean ok = true;
    	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		
    	while(ok)
    	{
    		int res = -1;
    		try
    		{
    			// Format and buffer-change notices loop again; the loop stops at the first frame,
    			// a negative result or end of stream.
    			res = mCodec.dequeueOutputBuffer(bufferInfo, wait);
    		}
    		catch(IllegalStateException e)
    		{
    			Log.e(TAG, "Illegal state exception when calling dequeue: "+e.getMessage());
    			// reset the queue, try again, and hope for the best...
    			mEnqueued = 0;
    			
    			if(mCodec != null)
    			{
    				// Reset discards all queued input, which is why the count was zeroed; the
    				// codec is then reconfigured without crypto and restarted.
    				mCodec.reset();
    				try
    				{
    					// could fail if surface is not available anymore
    					mCodec.configure(mFormat, mSurface.getSurface(), null, 0);
    					mCodec.start();
    				}
    				catch(Exception ee)
    				{
    					ee.printStackTrace();
    				}
    			}
    			
    			return;
    		}
    		if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
	        {
	        	mOutputFormat = mCodec.getOutputFormat();
	        }
			else if(res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
	        {
	        	if(sOldAPI)
		        {
	        		// Pre-Lollipop output entries point into the old buffer array, so they are
	        		// dropped when the array changes.
	        		if(mOutputs.size() > 0)
	        		{
	        			mOutputs.clear();
	        		}
		        	// update buffers
		        	mOutputBuffers = mCodec.getOutputBuffers();
		        }
	        }
	        else if(res < 0)
	        {
	        	if(res != MediaCodec.INFO_TRY_AGAIN_LATER)
	        	{
					Log.i(TAG, "got an error result: "+res);
	        	}
	        	ok = false;
	        }
	        else
	        {
	        	if(sOldAPI && mOutputBuffers == null)
	        	{
	        		mOutputBuffers = mCodec.getOutputBuffers();
	        	}
	        	
	        	if(mOutputFormat == null)
	        	{
	        		mOutputFormat = mCodec.getOutputFormat();
	        	}
	
				if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
				{
					// end of stream reached
					mEndOfStreamReceived = true;
					
					// release this buffer
					releaseBuffer(res, false);
					// The end-of-stream buffer is released unrendered and never added to mOutputs.
					break;
				}
				
	        	ByteBuffer bf = null;
	        	if(sOldAPI)
	        	{
	        		bf = mOutputBuffers[res];
	        	}
	        	else
	        	{
					bf = mCodec.getOutputBuffer(res);
	        	}
        		
        		Object[] out = new Object[10]; // (bf, offset, size, pts, flags, width, height, object, buf, format)
				// Restores the stream timestamp removed at enqueue, e.g. offset 90000 and codec
				// time 40000 give pts 130000.
				Long pts = bufferInfo.presentationTimeUs+mDtsOffset;

        		if(pts != null)
				{
					// Once a pts goes backwards, output is held until mCacheSize frames are
					// buffered; mReorder is never cleared, not even by flush.
					if(mLastPts >= 0 && pts < mLastPts)
					{
						mReorder = true;
					}
					
					mLastPts = pts;
					mGotPic = true;
				}
        		
        		out[0] = bf;
        		out[1] = bufferInfo.offset;
        		out[2] = bufferInfo.size;
        		out[3] = pts;
        		out[4] = bufferInfo.flags;
				out[5] = mOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
				out[6] = mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
				out[7] = this;
				out[8] = res;
				out[9] = mOutputFormat;
				
				// keep the output list sorted by pts
				int insertionIndex = mOutputs.size()-1;
				// The scan runs from the tail and equal pts go after existing ones, e.g. pts 0,
				// 40, 80 and a new 60 stop at 40 and insert at index 2.
				while(insertionIndex >= 0)
				{
					long outpts = (Long)mOutputs.get(insertionIndex)[3];
					if(outpts <= pts)
					{
						break;
					}
					else
					{
						insertionIndex--;
					}
				}
				
				if(insertionIndex+1 == mOutputs.size())
				{
        			mOutputs.add(out);
				}
				else
				{
        			mOutputs.add(insertionIndex+1, out);
				}
				// decrease queue count
				mEnqueued--;
				ok = false; // only one output per dequeue operation
			}
    	}
    }
    
    /**
	 * Decode a frame.
	 * @param input buffer to decode, or null to drain the decoder at end of stream
	 * @param info crypto information, for encrypted streams
	 * @param dts of input buffer
	 * @param pts of input buffer
	 * @param duration of input buffer
	 * @param flags of input buffer
     * @param discard target
	 * @param output will contain the decoded buffer
	 * @return 0 on success, -103 if no input buffer was available or a pending output was returned, -104 if the frame was dropped
	 */
	public int decodeFrame(ByteBuffer input, @SuppressLint("NewApi") MediaCodec.CryptoInfo info, long dts, long pts, long duration, int flags, int discard, Object[] output)
	{
		int res = 0;
		
		if(input != null)
		{
			// clear() sets position 0 and limit to capacity, so the whole capacity is read as one
			// packet; the buffer must hold exactly that packet, starting at offset zero.
			input.clear();
			
			// do we still have some buffers to output?
			if(mOutputs.size() >= 1)
			{
				// Pending output is handed out before any input is taken, so after -103 from here
				// the caller must submit the same packet again.
				Object[] out = mOutputs.remove(0);
				// copy result to further process
				for(int i=0;i<out.length;i++)
				{
					output[i] = out[i];
				}
				return -103;
			}
			// if not, input a new packet
			else
			{
				mDrop[0] = 0;
				// If no input buffer is free and nothing is counted in the codec, one dequeue is
				// tried and -103 returned.
				if(!enqueueInputBuffer(input, info, dts, pts, duration, flags, discard, mDrop))
				{
					if(mEnqueued <= 0)
					{
						// dequeue one to try to fix state, hopefully
						dequeueBuffer(1000);
						return -103;
					}
					else
					{
						res = -103;
					}
				}
				
				// if something was enqueued, wait for it
				if(res == 0)
				{
					// wait for one buffer when several are queued in the codec
					if(mEnqueued > 2)
					{
						// With more than two frames in the codec, wait up to 10 ms for one.
						dequeueBuffer(10000);
					}
				}
				
				// wait for a buffer to become ready
				int tries = 0;
				// After -103, poll up to 10 times for 100 ms each until a frame is buffered.
				while(mOutputs.size() == 0 && res == -103)
				{
					if(tries < 10)
					{
						// always need to release one buffer
						dequeueBuffer(100000);
						tries++;
					}
					else
					{
						// we could not obtain a result
						break;
					}
				}
			}
		}
		else
		{
			if(!mEndOfStreamSignaled)
			{
				mEndOfStreamSignaled = true;
			}
			
			// get last frame if any
			dequeueBuffer(1000);
			
			// keep dequeuing while buffers are still in the codec
			int tries = 0;
			// Draining polls up to 100 times for 1 ms each while counted frames remain.
			while(mOutputs.size() == 0 && mEnqueued > 0)
			{
				if(tries < 100)
				{
					dequeueBuffer(1000);
					tries++;
				}
				else
				{
					break;
				}
			}
		}
		
		// always submit drop result, as it is impossible to interleave this info with pts.
		if(res == 0 && mDrop[0] > 0)
		{
			res = -104;
		}

		/* copy to output array if there is something to output:
			- if no reordering, always output buffer
			- if reordering and enough buffers are queued, then also output
			- if reordering, but EOS signaled, then output
		*/
		if(
			(((!mReorder || mEndOfStreamSignaled) && mOutputs.size() >= 1)
				|| (mReorder && mOutputs.size() >= mCacheSize))
		)
		{
			Object[] out = mOutputs.remove(0);
			// copy result to further process
			for(int i=0;i<out.length;i++)
			{
				output[i] = out[i];
			}
			// Handed-out buffers stay tracked until releaseBuffer; close() waits for them on API
			// 18 and below.
			mOutputed.put((Integer) out[8], true); // flag as "wait for release"
		}

		return res;
	}
	
	/**
	 * Release the buffer so that internal buffers can be reused.
	 * @param index of specific buffer
	 * @param render true to render the buffer to the surface
	 */
	public void releaseBuffer(int index, boolean render)
	{
		try
		{
			if(mCodec != null)
			{
				// index is out[8] from decodeFrame; render true shows the frame on the surface.
				mCodec.releaseOutputBuffer(index, render);
			}
			mOutputed.remove(index);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Flush pending operations of decoder.
	 */
	public void flush()
	{
		if(mCodecStarted)
		{
			try
			{
				// reset config
				mEndOfStreamSignaled = false;
				mEndOfStreamReceived = false;
				mStarted = false;
				mMaxInputSize = -1;
				mEnqueued = 0;
				// clear buffers
				while(mOutputs.size() > 0)
				{
					// Buffered outputs are released unrendered before the codec flush, which
					// invalidates their indices.
					Object[] out = mOutputs.remove(0);
					if(out[8] != null)
					{
						releaseBuffer(((Integer) out[8]).intValue(), false);
					}
				}
				// clear list
				mOutputs.clear();
				mCodec.flush();
				// Resetting the offset, mSentPPS and mStarted makes the next IDR rebase timestamps
				// and receive SPS and PPS again; packets before it are queued empty.
				mDtsOffset = -1;
				mLastPts = -1;
				mSentPPS = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Close and release the decoder.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void close()
	{
		try
		{
			// a started codec is kept for reuse on newer API levels, otherwise it is released
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || !mCodecStarted)
            {
            	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            	{
            		// wait for output buffers to be released
            		int i=0;
					// Waits at most about 100 ms for handed-out buffers to come back.
					while(i < 100 && mOutputed.size() > 0)
					{
						try
						{
							Thread.sleep(1);
						}
						catch(Exception e)
						{
						}
						i++;
					}
            	}
            	mCodec.release();
            	mCodec = null;
            }
		}
		catch(Exception e)
        {
            // stop codec, we'll try to restart it later one anyway.
            try
            {
	            e.printStackTrace();
	            Log.e(TAG, "stopping codec because of exception for capabilities for type "+mType);
	            mCodec.release();
	            mCodec = null;
            }
            catch(Exception ee)
            {
            	ee.printStackTrace();
            	// If release fails, nothing is cached and the surface is not recorded.
            	return;
            }
        }
		
        // allow a codec to be reused
        try
        {
	    	// check if we have already created a MediaCodec for this stream type
        	MediaCodec oldCodec = sMediaCodecPerType.remove(mType);
        	sDtsOffsetPerType.remove(mType);
        	sEnqueuedPerType.remove(mType);
        	sOutputsPerType.remove(mType);
        	
        	// Any codec cached for this type is replaced by this one, together with its dts offset
        	// and enqueued count; a codec released above is not cached.
        	if(oldCodec != null)
        	{
        		oldCodec.release();
        	}
        	
            if(mCodec != null)
            {
        		sMediaCodecPerType.put(mType, mCodec);
        		// backup offset and enqueued buffers
    			sDtsOffsetPerType.put(mType, mDtsOffset);
    			sEnqueuedPerType.put(mType, mEnqueued);
            }
            // remember the current surface used, codecs can only be used on the same surface
            sCurrentSurface = new WeakReference<SurfaceHolder>(mSurface);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
}
