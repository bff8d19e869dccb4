package com.epson.epsonio.usb;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public class StreamReadThread extends Thread
{
	private static int M_MAX_AOA_READ_BUFFER_SIZE = 16384;
	private static int M_MAX_RING_BUFFER_SIZE = 65536;

	private FileInputStream mInputStream = null;
	private RingBuffer			mBuffer = null;

	private boolean				mRunning = false;
	private final Object		mLockObj = new Object();
	
	private static Class<?> mClassOutputLog = null;
	private static Method mOutputLogInfoMethod = null;

	static
	{
		try
		{
			initializeOuputLogFunctions();
		}
		catch (NoClassDefFoundError e)
		{
			// If OutputLog is not included in the application, disable log function
		}
	}

	//Create ring buffer
	public StreamReadThread() throws Exception
	{
		try
		{
			mBuffer = new RingBuffer(M_MAX_RING_BUFFER_SIZE);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	//Create starting action thread
	public void startThread(FileDescriptor fd) throws Exception
	{
		if (fd == null)
		{
			throw new IllegalArgumentException();
		}

		synchronized (mLockObj)
		{
			//Check thread status
			if (mInputStream != null)
			{
				throw new Exception();
			}

			//Open handler
			try
			{
				mInputStream = new FileInputStream(fd);
			}
			catch (Exception e)
			{
				outputLogInfo(e);
				throw e;
			}

			//Start thread
			mRunning = true;
			this.start();
		}
	}

	//Create clearing action thread
	public void stopThread() throws Exception
	{
		synchronized (mLockObj)
		{
			//Check thread status
			if (mInputStream == null)
			{
				throw new Exception();
			}

			//Clear thread flag
			mRunning = false;

			//Close handler
			try
			{
				mInputStream.close();
				mInputStream = null;
			}
			catch (Exception e)
			{
				outputLogInfo(e);
				throw e;
			}

			//Wait thread stop
			if (this.isAlive())
			{
				try
				{
					this.join(600);
				}
				catch (Exception e)
				{
					mBuffer = null;
					outputLogInfo(e);
					throw e;
				}
			}

			if (this.isAlive())
			{
				outputLogInfo("UsbAccessories would not unbind cleanly when application is closed or i/o stopped while the usb cable is still connected");
			}

			mBuffer = null;
		}
	}

	//Processing thread action
	public void run()
	{
		int readSize = 0;
		byte[] recvBuf = new byte[M_MAX_AOA_READ_BUFFER_SIZE];

		while (mRunning)
		{
			try
			{
				//Enqueue
				mBuffer.enqueue(recvBuf, 0, readSize);
			}
			//Sleep if data could not be enqueued
			catch (IllegalArgumentException e)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (Exception e2)
				{
					continue;
				}
			}
			//Finish loop if buffer is closed
			catch (NullPointerException e)
			{
				outputLogInfo(e);
				return;
			}
			//Sleep if error occurs
			catch (Exception e)
			{
				outputLogInfo(e);
				try
				{
					Thread.sleep(20);
				}
				catch (Exception e2)
				{
					continue;
				}
			}

			try
			{
				//Read again
				readSize = mInputStream.read(recvBuf, 0, M_MAX_AOA_READ_BUFFER_SIZE);
				//Finish loop at end of stream
				if (readSize < 0)
				{
					break;
				}
			}
			catch (Exception e)
			{
				outputLogInfo(e);
				break;
			}
		}
	}

	//Read data function from stream buffer
	public int read(byte[] arrBuf, int offset, int length) throws Exception
	{
		int readSize = 0;

		//Check parameter
		if (arrBuf == null)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			//Read
			readSize = mBuffer.dequeue(arrBuf, offset, length);
		}
		catch (NullPointerException e)
		{
			outputLogInfo(e);
			throw e;
		}
		catch (Exception e)
		{
			outputLogInfo(e);
			throw e;
		}

		return readSize;
	}

	private static void initializeOuputLogFunctions()
	{
		try
		{
			mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
			mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod(
					"outputLogInfo", new Class[] {long.class, Object[].class});
			mOutputLogInfoMethod.setAccessible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void outputLogInfo(Object... obj)
	{
		try
		{
			mOutputLogInfoMethod.invoke(mClassOutputLog, 0, obj);
		}
		catch (Exception e)
		{
			// No operation
		}
	}
}
