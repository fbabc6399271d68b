package com.selraria.aptheme.internet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selraria.aptheme.Defines;
import com.selraria.aptheme.util.ByteBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects once, then reads until the stream ends, handing results to the Handler: what 0 =
 * connected, 2 = packet received, -1 = connection ended or failed (none after abort(), which closes
 * on purpose).
 */
public class ConnectSocket extends Thread {
	
	public static final int DELAY_TIME = 15000; 
	
	private final String host; // 연결할 서버의 주소
	private final int port; // 연결할 서버의 포트번호
	private Socket socket; // 연결된 소켓을 저장
	
	private Handler handler = null;
	
	private ByteBuffer recvbuf = null;
	private volatile boolean m_bAbort = false;

	
	public ConnectSocket(String host, int port, Handler handler){
		this.host = host;
		this.port = port;
		this.socket = new Socket();
		this.handler = handler;
		this.recvbuf = new ByteBuffer();
	}
	

	@Override
	public void run() {
		try {
			Socket s = this.socket;
			// Timeout is in milliseconds: 500000 ms is about 8.3 minutes.
			s.connect(new InetSocketAddress(this.host, this.port), 500000); // 서버와 연결을 시도한다.
			if( s.isConnected() ) {
				// Packet(0) builds "<PKT><GBN>0</GBN></PKT>" as the connect notice.
				Message msg = Message.obtain(null, Defines.CONNECTED, new Packet(0));
				this.handler.sendMessage(msg); // 핸들러로 연결 메시지를 전달한다.
			}
			
			
			// 수신 스레드
			byte[] temp = new byte[256];
			int nBytes = 0;
			
			InputStream in = s.getInputStream();
			// End of stream (the server closed) and an IOException both close the socket and send
			// the -1 message.
			while(true) {
				nBytes = in.read( temp ); 

				if( nBytes < 0 )
					throw new EOFException(); // 수신 종료
				
				recvbuf.append(temp, 0, nBytes);
				// A single read may hold several whole packets or only part of one, so drain every
				// complete packet and keep the rest buffered.
				while( true ) {
					Packet pkt = obtainPacket(); 
					
					if( pkt==null )
						break;
					
					Message msg = Message.obtain(null, Defines.RECV_MESSAGE, pkt);
					this.handler.sendMessage(msg); 

					Log.d("XX con", pkt.toString());
					
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
			shutdownSocket();
			Message msg = Message.obtain(null, Defines.DISCONNECTED, null);
			if( !m_bAbort )
				this.handler.sendMessage(msg);
		}
	}
	
	public synchronized void send(Packet packet) throws IOException {
		// isConnected stays true after close, so the null check is what blocks writes after
		// shutdown.
		if( socket != null && socket.isConnected() ) {
			OutputStream os = socket.getOutputStream();
			// toString appends CRLF and a NUL byte, which the peer appears to use as the packet
			// delimiter.
			os.write( packet.toString().getBytes() );
		}
	}
	
	public synchronized boolean isConnected() {
		// socket is null after shutdownSocket, which reads as not connected.
		return socket != null && socket.isConnected();
	}
	
	public void abort() {
		m_bAbort = true;
		shutdownSocket();
	}
	
	/**
	 * Each step has its own try so a failure in one still lets the others run and the socket still
	 * gets closed.
	 */
	private synchronized void shutdownSocket() {
		try {
			if( socket != null )
				socket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if( socket != null )
				socket.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if( socket != null ) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private Packet obtainPacket(){
		
		int len = 0;
	    for (int i = 0; i < recvbuf.length(); i++) {
	      // i>10 skips any "</PKT>" too early in the buffer to follow a full "<PKT>" header.
	      if ((recvbuf.getValue()[i] == '>')&&(i>10)) {
		      if(recvbuf.getValue()[i-1] == 'T' && recvbuf.getValue()[i-2] == 'K' && recvbuf.getValue()[i-3] == 'P' &&
		    	 recvbuf.getValue()[i-4] == '/' && recvbuf.getValue()[i-5] == '<') {
		    	  // len includes the terminator, e.g. a closing '>' at index 20 gives a 21-byte
		    	  // packet.
		    	  len = i + 1;
		    	  break;
		      }
	      }
	    }
	    if(len == 0){
	    	return null;
	    }
	    
	    byte [] temp = new byte[len]; 							// find data packet
	   
	    recvbuf.getBytes(0, len, temp, 0);						// get data packet
	    recvbuf = recvbuf.delete(0, len);	// remove data packet
	    
		// Bytes are decoded with the platform default charset.
		String pkt = new String(temp); 
		
		// trim removes the CR, LF and NUL bytes that the sender left between packets.
		return new Packet( pkt.trim() );
	}
}
