/*
 * Acts as a TCP client for a Unity app. _connectTh connects on a background thread to the address
 * in the socket.ip property on a fixed port, then reports "true" or "false" to a named Unity
 * callback. recieveMsg starts a looper thread whose handler polls the input stream every INTERVAL
 * ms, reads what is available, trims it at the first '#' and forwards it to Unity. Sends and reads
 * run on short worker threads that the caller joins, passing data through the fields mBufSend,
 * mRetSend and mRetRecv. The in and out streams are set only after a successful connect, so
 * receiving and sending depend on connecting first.
 */
package com.example.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SocketController {
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private BufferedReader reader = null;


	private String message = null;
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private int TIMEOUT = 3000;

	//TCPIP
	private String mIP;
	private int mPort;
	private boolean mRetConnect;
	private byte mBufSend[];
	private byte mRetRecv[];
	private boolean mRetSend;
	private int mSizeRecv;

	private String unityGameObjectName;
	private String receiveFunctionName;

	/**
	 * Used both as the delay between receive polls and as the idle timeout for reading one
	 * message.
	 */
	private static int INTERVAL = 100;
	ReceiveHandler receiveHandler;
	public class ReceiveHandler extends Handler {
 
		@Override
		public void handleMessage(Message msg) {
 
			// recvbuf returns -1 before a connection exists or after an error, and 0 when nothing
			// is waiting; in both cases this poll reads nothing.
			int rcvVol = recvbuf();
			if (rcvVol > 0) {
				// Reads up to rcvVol bytes, stopping early on a trailing CRLF or after 100 ms with
				// no new data.
				String str = recvStringTh(rcvVol, INTERVAL);
				// The text is cut at the first '#' and a single '#' is re-added, so "A#B#" is sent
				// as "A#". Anything after the first '#' in the same read is dropped; a lone "#" is sent as "#".
				String[] str1Ary = str.split("#", -1);
				String sendString = str1Ary[0]+"#";
				message = sendString;
				Log.d("TCP.RCV",sendString);
				// The object and method names come from the last _connectTh call.
				UnityPlayer.UnitySendMessage(unityGameObjectName, receiveFunctionName, sendString);
			}
			// Schedules the next poll, so polling continues until close() quits this looper.
			if(receiveHandler!=null){receiveHandler.sleep(INTERVAL);}
		}
 
		/**
		 * 次の受信確認を予約する
		 * @param delayMills
		 */
		public void sleep(long delayMills) {
			removeMessages(0);//キューに溜まっても処理しない
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
 
 
	}
	
	
	//受信を開始(用対象)
	public void _recieveMsg(){
		
		// Each call prepares a looper on the new thread, and the thread then blocks in
		// Looper.loop() until that looper is quit.
		Looper.prepare();
		receiveHandler = new ReceiveHandler();
		// A delay of 0 makes the first poll run as soon as the loop starts.
		receiveHandler.sleep(0); //インターバル
		Looper.loop();
		return ;
	}
	
	public void recieveMsg(){
		Thread thread = new Thread() {
			public void run(){
				_recieveMsg();
			}
		};
		//スレッド開始
        thread.start();
	}

	
	/**
	 * Any previous socket is closed and replaced. The method returns true even on failure; an
	 * exception leaves mRetConnect false and leaves in and out pointing at the old streams.
	 */
	private boolean connect(String IP, int port) {
		Log.d("connect", "connect start IP=" + IP + " PORT=" + port);
		SocketAddress address;
		mRetConnect = false;
		try {
			address = new InetSocketAddress(IP, port);
			if (socket != null) socket.close();
			socket = new Socket();
			socket.connect(address, TIMEOUT);
			socket.setKeepAlive(true);
			// Callers read mRetConnect, not the return value.
			if (socket.isConnected() && socket != null) {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				Log.d("connect", "IP=" + IP + ",PORT=" + port);
				Log.d("connect", "接続成功");
				
				mRetConnect = true;
			} else {
				Log.d("connect", "接続失敗");
				mRetConnect = false;
			}
		} catch (UnknownHostException e) {
			Log.d("connect", "UnknownHost Exception Appeared.");
		} catch (ConnectException e) {
			Log.d("connect", "Connect Exception Appeared.");
		} catch (Exception e) {
			Log.d("connect", e.toString());
		}
		return true;
	}

	//接続を開始(用対象)
	public boolean _connectTh(String gameObjectName, String funcName,String openFunc){
		// Stored so the receive handler on its own thread knows where to deliver messages.
		unityGameObjectName = gameObjectName;
		receiveFunctionName = funcName;
		// The system property socket.ip names the device's address; the port is fixed.
		mIP = System.getProperty("socket.ip", "10.248.85.1");
		mPort = 10013;

		Thread thread = new Thread() {
			public void run(){
				Log.d("TCPIP.connectTh", "接続要求中です。");
				// connect runs on this worker thread, so mRetConnect is already final when it is
				// read on the next line.
				connect(mIP, mPort);
				if( mRetConnect ){
					Log.d("TCPIP.connectTh", "接続成功しました。");
					UnityPlayer.UnitySendMessage(unityGameObjectName, openFunc, "true");
				}else{
					Log.d("TCPIP.connectTh", "接続失敗しました。");
					UnityPlayer.UnitySendMessage(unityGameObjectName, openFunc, "false");
				}
			}
		};
		//スレッド開始
        thread.start();
        Log.d("TCPIP.connectTh", "戻り値");
        // Returns before the connection outcome is known; the outcome arrives only through the
        // openFunc callback.
        return true;
	}
	
	public String getMessage(){
		Log.d("TCPIP.connectTh", "message = " + message);
		// Holds the last string forwarded to Unity, written on the looper thread. It is null until
		// the first message arrives.
		return message;
	}
	
	//ソケットクローズ(用対象)
	public void close() {
		// Stops the receive loop's looper thread; recieveMsg starts a new one.
		if (receiveHandler != null) receiveHandler.getLooper().quit();
		try {
			// With no socket, the NullPointerException is swallowed by the empty catch. The in and
			// out fields keep their old references.
			socket.close();
			socket = null;
		} catch (Exception e) {
		}
		Log.d("TCPIP.close", "ソケットクローズ");
	}

	//送信(用対象)
	public boolean sendStringTh(String sendtext){

		      // A NUL terminator is appended. getBytes() encodes with the platform default
		      // charset.
		      String ss   =sendtext + '\0';
		      
		      Log.d("TCPIP.send", "Message : " + ss);
		      

		      return sendTh(ss.getBytes());
	}
	
	//送信(用対象)
    public boolean sendTh( final byte Buf[] ){

		mBufSend = Buf;

		Thread thread = new Thread() {
			public void run(){
				mRetSend = send(mBufSend);
			}
		};
		//スレッド開始
    	thread.start();
		//スレッド終了を待つ場合
		try {
			// The join makes the send synchronous for the caller, which then reads mRetSend.
			thread.join();
		} catch (InterruptedException e) {
			Log.d("TCPIP.sendTh", e.toString());
		}
		return mRetSend;
    }
    
	//送信
	private boolean send( byte Buf[] ){
		boolean ret= true;
	    Log.d("TCPIP.send", "Size : " + Buf.length);

	    try {
		    // Before any connection out is null; the resulting exception is caught and reported as
		    // false.
		    out.write(Buf, 0, Buf.length);
		    out.flush();
	    } catch (Exception e) {
		      Log.d("TCPIP.send", e.toString());
		      ret= false;
		}
	    Log.d("TCPIP.send", "END");
		return ret;
	}

	//受信(用対象)
    public String recvStringTh( final int size ,final long timelimit){
    	
		// mSizeRecv is recorded, but the worker thread reads using the size parameter.
		mSizeRecv = size;
		Thread thread = new Thread() {
			public void run(){
				mRetRecv = recvText(size,timelimit);
			}
		};
		//スレッド開始
    	thread.start();

		//スレッド終了を待つ場合
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.d("TCPIP.recvTh", e.toString());
		}
		
		String encodeTxt=null;
		   
        try {
        	Log.d("TCPIP.recvTh", String.valueOf(mRetRecv.length));
        	// Decoded as UTF-8, so a multibyte character split by the read limit decodes to a
        	// replacement character.
        	encodeTxt = new String(mRetRecv, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
        
		return encodeTxt;
		
	}
	
	//受信
    private byte[] recvText( int size , long timelimit){
    	// Reads until size bytes arrive, the data read so far ends in CRLF, or timelimit ms pass
    	// without new bytes; a timelimit of 0 or less disables the timeout.
    	int readDataSize = 0;
    	byte dat[] = new byte[size];
    	long lastReadTime = System.currentTimeMillis();
        
    	//時間で管理する場合
    	
      while( size > readDataSize ){
	      try {
	        if( in.available() > 0 ) {
		        readDataSize += in.read(dat, readDataSize, dat.length - readDataSize);
		        if(readDataSize >= 2){
			        // Only the last two bytes read so far are checked. Receiving "AB\r\n" with
			        // size 10 stops at 4 bytes, but a CRLF followed in the same read by more bytes
			        // does not stop the loop.
			        if(dat[readDataSize-2]==0x0d && dat[readDataSize-1]==0x0a){
			        	break;
			        }
		        }
		        // The timer resets only when bytes arrive, so the limit measures silence rather
		        // than total time. With timelimit 100, the loop ends once 100 ms pass after the
		        // last data.
		        lastReadTime = System.currentTimeMillis();
	        }
	        if(timelimit > 0){	// タイムアウト有効
		        if(System.currentTimeMillis() > lastReadTime + timelimit){	//タイムアウト
		        	break;
		        }
	        }
	      } catch (Exception e) {
	        Log.d("TCPIP.recv", e.toString());
	        // Any exception ends the loop, and the bytes gathered so far are still returned.
	        break;
	      }
      }
      byte[] ret = null;
      if(readDataSize >= 0){
        ret = new byte[readDataSize];
        // Trims the buffer to the bytes actually read: size 10 with 4 bytes read gives a 4-byte
        // array.
        System.arraycopy(dat, 0, ret, 0, readDataSize);
      }
      return ret;
	}
    
    /**
     * Returns the byte count ready without blocking, or -1 when there is no stream (null in) or on
     * IOException; only other exceptions are logged.
     */
    public int recvbuf(){
		try {
		    return in.available();
		} catch (IOException e) {
		} catch (NullPointerException e) {
		} catch (Exception e) {
		    Log.e("APP", e.toString());
		}
		return -1;
    }

    
    //受信(用対象)
    public byte[] recvTh( final int size ){
    	
		// Blocks the caller until exactly size bytes are read, with no timeout.
		mSizeRecv = size;
		Thread thread = new Thread() {
			public void run(){
				mRetRecv = recv(mSizeRecv);
				Log.d("TCPIP.recvTh", String.valueOf(mRetRecv.length)+"(th)");
				Log.d("TCPIP.recvTh", String.valueOf((char)mRetRecv[0])+"(th)");
			}
		};
		//スレッド開始
    	thread.start();

		//スレッド終了を待つ場合
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.d("TCPIP.recvTh", e.toString());
		}
		Log.d("TCPIP.recvTh", String.valueOf(mRetRecv.length));
		return mRetRecv;
	}
    
	//受信
    private byte[] recv( int size ){
    	int readDataSize = 0;
    	byte dat[] = new byte[size];
        
      // This loop has no timeout and returns once exactly size bytes have arrived, or when there is
      // no open stream to read (the rest of dat stays 0).
      while( size > readDataSize ){
	      try {
	        if( in.available() > 0 ) {
		        Log.i("TCPIP.recv", "in.available():" + in.available());
		        readDataSize += in.read(dat, readDataSize, dat.length - readDataSize);
	        }
	      } catch (Exception e) {
	        Log.d("TCPIP.recv", e.toString());
	        break;
	      }
      }
      // The whole size-length buffer is returned, even if the loop ended early.
      return dat;
	}

}
