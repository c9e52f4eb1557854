/*
 * Implements a client for a length-prefixed binary protocol over a TCP socket, and stores what it
 * decodes in public tables that the GUI reads. connect opens the socket and starts a reader thread
 * running run. That loop decodes each incoming message by its 16-bit opcode into fileInfos,
 * resultInfos, serverInfos, searchResults, statInfos or console. Outgoing commands are small
 * little-endian byte arrays written through the synchronized sendMessage. Decoding shares buffer
 * and pos: readMessage fills the buffer and rewinds pos, and the read helpers advance it, so they
 * only make sense on the reader thread after a successful readMessage.
 */
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTextArea;

public class DonkeyCore extends Thread {

   /**
    * Holds the body of the current incoming message, which is capped at this 100 KiB. The
    * handshake in run also reuses its first bytes to build the reply.
    */
   byte buffer[] = new byte[100*1024];
   /**
    * Read cursor into buffer. Every read helper advances it, and readMessage resets it to 0 for
    * each new message.
    */
   int pos;
   
   /**
    * Search id sent with each query. It equals the index in searchResults of the Vector that the
    * same search call appends, because both grow once per call.
    */
   int nbsearches=0;

   Socket connection;
   String password;

   /**
    * Maps a Long file number to that file's row Vector, in the column order that
    * DownloadTableModel expects after its Number column.
    */
   public Hashtable fileInfos = new Hashtable();
   /**
    * Maps a Long result number to its row. Case 5 then links these rows into the per-search
    * Vectors.
    */
   public Hashtable resultInfos = new Hashtable();
   /**
    * Maps a Long server number to its row. Element 3 of each row holds the connected flag, which
    * case 13 overwrites.
    */
   public Hashtable serverInfos = new Hashtable();
   /**
    * Holds one Vector per search call, indexed by search id.
    */
   public Vector searchResults = new Vector();
   public Hashtable statInfos = new Hashtable();

   /**
    * Collects the text of console messages (case 19). The GUI's Console tab shows this same text
    * area.
    */
   public JTextArea console  = new JTextArea();

   public DonkeyCore() {
      super();
   }

   /**
    * When connect fails, the object is still built but stays unconnected, and only the printed
    * stack trace reports the failure.
    */
   public DonkeyCore(String host,int port,String password) {
      this();
      if (connect(host,port,password)==false)
	 return;
   }

   /**
    * Drops any existing socket first, then opens the new one and starts a reader thread on run.
    * The password is stored before the thread starts because the handshake in run sends it.
    * Returns false if the socket cannot be opened; in that case no reader is started and any
    * previous connection has already been closed.
    */
   public synchronized boolean connect(String host,int port,String password) {
      this.password = password;
      try {
	 if (isConnected())
	    disconnect();
	 connection = new Socket(host,port); 
	 new Thread(this).start();
	 return true;
      } catch(Exception e) {
	 e.printStackTrace();
	 return false;
      }
   }

   /**
    * Nulls connection only after close succeeds. Called while unconnected, close throws a
    * NullPointerException, which is caught and printed.
    */
   public void disconnect() {
      try {
         connection.close(); 
         connection = null;
      } catch(Exception e) {
	 e.printStackTrace();
      }
   } 

   public boolean isConnected() {
      return connection != null;
   }

   void debug(String s) {
   }
   
   /**
    * Reads one frame: a 4-byte little-endian length, then exactly that many bytes into buffer. It
    * loops because a single read may return fewer bytes than asked. Any false return makes run
    * disconnect and end its thread.
    */
   boolean readMessage() {
      try {
         long l;
         InputStream s = connection.getInputStream();
	 // End of stream makes read return -1 on that call and every later one, so a header cut short
	 // anywhere always gives a negative total. For example, bytes 16,2,0,0 give 16 + 256*2 = 528.
	 l=s.read()+256*(s.read()+256*(s.read()+256*s.read()));
	 // end of stream while reading the header, or a message larger than the buffer
	 if (l<0 || l>buffer.length)
	    return false;
         pos = 0;
         while (pos<l) {
            int n = s.read(buffer,pos,(int)l-pos);
            if (n<0)
               return false;
            pos += n;
         }
         // Rewinds so the decoders start at the first byte of the body.
         pos = 0;
	 return true;
      } catch(Exception e) { 
	 e.printStackTrace();
	 return false;
      }	
   }

   /**
    * Maps Java's signed byte to 0..255. It checks only the array end and not the message length,
    * so reading past a message returns bytes left over from earlier ones until the array end
    * throws IndexOutOfBoundsException.
    */
   int readByte() {
      int b=buffer[pos++];
      return b<0?b+256:b;
   }

   /**
    * Unsigned 16-bit little-endian. Java evaluates the left operand first, so the low byte is read
    * first; for example, bytes 0x34,0x12 give 0x1234 = 4660.
    */
   int readInt() {
      return readByte()+(readByte()<<8);
   }

   /**
    * Unsigned 32-bit value built from two 16-bit halves, low half first. The cast to long keeps
    * the shift from overflowing, so FF FF FF FF gives 4294967295 rather than -1.
    */
   long readLong() {
      return readInt()+(((long)(readInt()))<<16);
   }

   /**
    * Reads a 16-bit length, then decodes that many bytes with the platform default charset. A
    * length of 0 returns "" and leaves pos after the length field.
    */
   String readString() {
      int l=readInt();
      if (l>0) {
	 String s=new String(buffer,pos,l);
	 pos+=l;
	 return s;
      }
      else
	 return "";
   }
    
   /**
    * Writes a 4-byte length header whose upper two bytes are always zero, then the payload; for
    * example, 300 bytes go out as 44,1,0,0. Synchronized so that GUI commands and the reader
    * thread's handshake never interleave on the stream.
    */
   synchronized boolean sendMessage(byte b[],int nbbytes) {
      try {
	 connection.getOutputStream().write(nbbytes % 256);
	 connection.getOutputStream().write(nbbytes / 256);
	 connection.getOutputStream().write(0);
	 connection.getOutputStream().write(0);
	 connection.getOutputStream().write(b,0,nbbytes);
	 return true;
      } catch(Exception e) {
	 e.printStackTrace();
	 return false;
      } 
   }
   
   /**
    * Each of these four commands is a bare two-byte little-endian opcode with no arguments.
    */
   public void connectMore() {
      byte b[]=new byte[10];
      b[0]=(byte)1;
      b[1]=(byte)0;
      sendMessage(b,2);
   }

   public void cleanOld() {
      byte b[]=new byte[10];
      b[0]=(byte)2;
      b[1]=(byte)0;
      sendMessage(b,2);
   }

   public void kill() {
      byte b[]=new byte[10];
      b[0]=(byte)3;
      b[1]=(byte)0;
      sendMessage(b,2);
   }

   public void extend() {
      byte b[]=new byte[10];
      b[0]=(byte)4;
      b[1]=(byte)0;
      sendMessage(b,2);
   }

   /**
    * Sends 9 bytes: the opcode padded to four bytes, the index as 4 little-endian bytes, then a
    * trailing zero. For example, index 300 becomes 44,1,0,0.
    */
   public void download(Long index) {
      byte b[]=new byte[12];
      int l=0;
      b[l++]=(byte)50;
      b[l++]=(byte)0;
      b[l++]=(byte)0;
      b[l++]=(byte)0;
      long v=index.longValue();
      for(int i=0;i<4;i++) {
         b[l++]=((byte)(v%256));
       	 v/=256;
      }
      b[l++]=(byte)0;
      sendMessage(b,l);
   }

   /**
    * Sends the opcode, the 4-byte little-endian index, and a flag byte of 1 for true or 0 for
    * false. DownloadTableModel calls it when a Running cell is edited.
    */
   public void switchDownload(Long index,boolean s) {
      byte b[]=new byte[12];
      int l=0;
      b[l++]=(byte)23;
      b[l++]=(byte)0;
      long v=index.longValue();
      for(int i=0;i<4;i++) {
         b[l++]=((byte)(v%256));
       	 v/=256;
      }
      if (s)
	 b[l++]=1;
      else
	 b[l++]=0;
       sendMessage(b,l);
   }

   /**
    * Sends the same 6-byte layout as disconnectServer: the opcode followed by the 4-byte index.
    */
   public void connectServer(Long index) {
      byte b[]=new byte[12];
      int l=0;
      b[l++]=(byte)21;
      b[l++]=(byte)0;
      long v=index.longValue();
      for(int i=0;i<4;i++) {
         b[l++]=((byte)(v%256));
       	 v/=256;
      }
      sendMessage(b,l);
   }

   public void disconnectServer(Long index) {
      byte b[]=new byte[12];
      int l=0;
      b[l++]=(byte)22;
      b[l++]=(byte)0;
      long v=index.longValue();
      for(int i=0;i<4;i++) {
         b[l++]=((byte)(v%256));
       	 v/=256;
      }
      sendMessage(b,l);
   }

   /**
    * Appends an empty result Vector before sending, so that case 5 results for this search id find
    * their slot. The caller gets that same Vector back, and the reader thread fills it later. Each
    * query character is cut to its low 8 bits.
    */
   public Vector search(String query) {
	   byte b[]=new byte[100*1024];
	   int l=0;
	   b[l++]=(byte)42;
	   b[l++]=(byte)0;

	   // Writes the search id low byte first.
	   b[l++]=(byte)(nbsearches%256);
	   b[l++]=(byte)((nbsearches)/256);

	   b[l++]=(byte)0;
	   b[l++]=(byte)0;

	   b[l++]=(byte)4;
	   b[l++]=(byte)0;

	   b[l++]=(byte)0;
	   // Writes the query length as two bytes, low first.
	   b[l++]=(byte)(query.length() % 256);
	   b[l++]=(byte)(query.length() / 256);

	   for(int i=0;i<query.length();i++)
	      b[l++]=(byte)(query.charAt(i));

	   b[l++]=(byte)0;

	   b[l++]=(byte)4;
	   b[l++]=(byte)0;
	   b[l++]=(byte)0;
	   b[l++]=(byte)1;
	   Vector v = new Vector();
	   searchResults.add(v);
	   sendMessage(b,l);
	   nbsearches++;
	   return v;
   }

   /**
    * Reader loop that decodes one message per iteration. On a read failure it disconnects only if
    * connection is still the socket this thread started with. It checks under the same lock
    * connect holds, so a newer connection made by connect is left open; then the thread ends.
    */
   public void run() {
      int n,l;
      Socket socket = connection;
      while (true) {
	 if (readMessage()==false) {
	    synchronized(this) {
	       if (connection==socket)
		  disconnect();
	    }
	    return;
	 }
	 // Maps the server state byte read in cases 13 and 26 to whether the server counts as
	 // connected. A byte past the table's end throws an exception that the catch below absorbs.
	 final Boolean serverConnected[] = {
	    new Boolean(false), // aDisconnected
	       new Boolean(false), // aReconnecting
	       new Boolean(true), // aConnected
	       new Boolean(true), // aExtended
	       new Boolean(true), // aDor
	       new Boolean(true), // aStalled
	       new Boolean(false), // aReject
	       new Boolean(false), // aFileping
	       new Boolean(false), // aSloadfile
	       new Boolean(false)  // aSquery
	       };
	 // Maps the file status byte in file messages to the value of the editable Running column.
	 final Boolean downloadRunning[] = {
            new Boolean(true), // client
	       new Boolean(false), // server
	       new Boolean(true), // aIdle
	       new Boolean(false), // aConnecting
	       new Boolean(false), // aAbsent
            new Boolean(false), // aUnknow
            new Boolean(false), // aRemoving
	       new Boolean(false), // aOther
	       };
	 // Any decode that runs past buffer or indexes past a table drops only the current message,
	 // and the loop keeps reading.
	 try {
	 n=readInt();
	 switch (n) {
	    // Handshake: logs the incoming value, sends a 6-byte reply, then sends opcode 5 with the
	    // length-prefixed password. Both replies are built in buffer, overwriting the message just
	    // read, which nothing later in this case reads.
	    case 0 : 
	       debug("CoreProtocol: "+readLong());
	       for(int i=0;i<6;i++)
		  buffer[i]=0;
	       buffer[2]=(byte)10;
	       sendMessage(buffer,6);
	       l=0;
	       buffer[l++]=(byte)5;
	       buffer[l++]=(byte)0;
	       buffer[l++]=(byte)(password.length()%(256));
	       buffer[l++]=(byte)(password.length()/(256));
	       for(int i=0;i<password.length();i++) 
		  buffer[l++]=(byte)password.charAt(i);
	       sendMessage(buffer,l);
	       break;
	    case 1:
	       debug("Options_info:");
	       l=readInt();
	       for(int i=0;i<l;i++) {
		  debug(readString()+" = "+readString());
	       }
	       break;	    
	    case 3: 
	       l=readInt();
	       debug("DefineSearches: "+l);
	       break;
            // m is an index into searchResults and the second value a key into resultInfos. A
            // result not yet stored by case 4 adds null, and an index with no search throws, which
            // drops the message.
            case 5:
               int m = (int)readLong();
               Long nsr=new Long(readLong());
               ((Vector)searchResults.get(m)).add(resultInfos.get(nsr));
               break;
	    case 4:
	       // Builds a result row [number, first name, size, tag text, false]. Each field that is
	       // not kept is still read so that pos stays aligned with the message layout.
	       Vector vres=new Vector();
	       debug("Result_info: ");
	       Long nres=new Long(readLong());
	       vres.add(nres);
	       readLong();
	       l=readInt();
	       vres.add(readString());
	       for(int i=0;i<l-1;i++)
		  readString();
	       for(int i=0;i<16;i++)
		  readByte();
	       vres.add(new Long(readLong()));
	       readString();
	       readString();
               // Flattens tag values into one space-separated string. A type byte other than 0 to
               // 3 reads no value.
               String sinfos =new String();
	       l=readInt();
		  for(int i=0;i < l;i++) {
	          readString();
		  switch(readByte()) {
		     case 0 : 
	             case 1 : sinfos=sinfos.concat(""+readLong()+" ");break; //int or bool
	             case 2 : sinfos=sinfos.concat(""+readString()+" ");break;    // string
                     case 3 : sinfos=sinfos.concat(""+
                                      readByte()+"."+
                                      readByte()+"."+
                                      readByte()+"."+
                                      readByte()+" ");break;   //ip
		   }
                 }
               vres.add(sinfos);
               readString();
               readByte();
               vres.add(new Boolean(false));
               resultInfos.put(nres,vres);
	       break;
	    case 7:
	    case 40:
	    case 43:
	       // Builds a download row: name, size, downloaded, percent, rate, ETA, running.
	       Vector vfile=new Vector();
	       debug("FileInformation: ");
	       Long nfile = new Long(readLong());
	       readLong();
	       l=readInt();
	       // With no names the row gets "N/A"; with one name that name is used; with several the
	       // second is used.
	       if (l==0)
		  vfile.add("N/A");
	       else {
		  if (l==1)
		     vfile.add(readString());
		  else {
		     readString();
		     vfile.add(readString());
		     for(int i=0;i<l-2;i++) {
			debug(readString());
		     }
		  }
	       }
	       for(int i=0;i<16;i++)
		  readByte();
	       long size = readLong();
	       long downloaded = readLong();
	       vfile.add(new Long(size));
	       vfile.add(new Long(downloaded));
	       // Two-decimal percentage. For example, size 3000 and downloaded 1000 give
	       // 10000*1000/3000 = 3333 in long division, and 3333/100.0 = 33.33. A size of 0 yields 0
	       // instead of dividing by zero.
	       vfile.add(new Float(size==0 ? 0 : Math.round(10000*downloaded/size)/100.0));
	       readLong();
               readLong();
               int status = readByte();
	       readString();
	       readString();
	       // Parses the rate text as a float, rounds it, and divides by 1000; for example,
	       // "2500.7" becomes 2501 and then 2.501.
	       double speed = Math.round(Float.parseFloat(readString()))/1000.0;
	       vfile.add(new Float(speed));
	       // For example, 1,024,000 bytes left at speed 2.0 gives 500, which is stored as 500/3600
	       // ≈ 0.139. At speed 0 the quotient is not finite, so the branch below stores 0 instead.
	       long eta =  Math.round((size-downloaded) / (1024.0 * speed));
	       if (speed > 0)
 		  vfile.add(new Float(eta/3600.0)); // ETA in hours
	       else
		  vfile.add(new Float(0.0)); // ETA in hours
	       l=readInt();
	       for(int i=0;i<l;i++) {
		  readString();
	       }
	       readString();
	       // Reads the format block only to log it and keep pos aligned. A type byte other than 0
	       // to 3 reads nothing further.
	       switch(readByte()) {
		  case 0 : debug("Unknown_format");break;
		  case 1 : debug("FormatType: "+readString()+" "+readString());break;
		  case 2 : debug("AVI: ");
			   debug("codec: "+readString());
			   debug(""+readLong()+"x"+readLong()+", "+readLong()+" fps "+readLong()+" rate"); break;
		  case 3 : debug("MP3: ");
			   debug("title: "+readString()); 
			   debug("artist: "+readString()); 
			   debug("album: "+readString()); 
			   debug("year: "+readString()); 
			   debug("comment: "+readString()); 
			   debug("track: "+readLong()); 
			   debug("genre: "+readLong());break;
	       }
	       // An out-of-range status throws here, before the row is stored.
	       vfile.add(downloadRunning[status]);
	       fileInfos.put(nfile,vfile);
	       break;
	    case 10:
              break;
  	    case 13:
               Long serverid = new Long(readLong());
	       ((Vector)serverInfos.get(serverid)).setElementAt(serverConnected[readByte()],3);
	       break;
	    case 15:  
	       break;
	    case 16:
      	       debug("Client_state: "+readLong()+" etat: "+readByte());
	       break;
	    case 19:
	       debug("Console: ");
	       console.append(readString());
	       break;
	    case 20:
	       l=readInt();
	       debug("Network_info: "+readString());
	       break;
	    case 26:
	       // Builds a server row [address:port, two numbers, connected flag]. The tag text read
	       // below is parsed but not stored.
	       Vector vserver=new Vector();
	       debug("Server_info: ");
	       Long nserv=new Long(readLong());
	       readLong();
	       String saddr = null;
	       switch(readByte()) {
		  case 0 : saddr="";
			   for(int i=0;i<3;i++) {
                              saddr+=readByte();
                              saddr+=".";
			   }
                           saddr+=readByte();
			   break;
		  case 1 : saddr = readString();break;
	       }
	       vserver.add(saddr+":"+readInt());
	       readLong();
               sinfos =new String();
	       l=readInt();
	       for(int i=0;i < l;i++) {
	          readString();
		  switch(readByte()) {
		     case 0 : 
	             case 1 : sinfos=sinfos.concat(""+readLong()+" ");break; //int or bool
	             case 2 : sinfos=sinfos.concat(""+readString()+" ");break;    // string
                     case 3 : sinfos=sinfos.concat(""+
                                      readByte()+"."+
                                      readByte()+"."+
                                      readByte()+"."+
                                      readByte()+" ");break;   //ip
		   }
                 }
	       vserver.add(new Long(readLong()));
	       vserver.add(new Long(readLong()));
	       vserver.add(serverConnected[readByte()]);
	       serverInfos.put(nserv,vserver);
	       break;
	    case 36 : 
	       debug("Add_section_option: "+readString()+" "+readString()+" "+readString());
	       break;
	    case 38:
	       debug("Add_plugin_option: "+readString()+" "+readString()+" "+readString());
	       break;
	    case 46: 
	       debug("File_downloaded: ");
	       debug("n: "+readLong());
	       debug("size: "+readLong());
	       debug("rate: "+readString());
	       debug("last_seen: "+readLong());
	       break;
	    case 48: 
	       debug("Shared_file_info: ");
	       debug("num: "+readLong());
	       debug("network: "+readLong());
	       debug("name: "+readString());
	       debug("size: "+readLong());
	       break;
	    case 49:    /* Stats */
						debug("Client_stats: ");
   					// Each of the three counters arrives as two 32-bit halves, low half first; for
   					// example, halves 5 and 1 give 5 + 2^32 = 4294967301.
   					statInfos.put("upload_counter",new Long(readLong()+(readLong() << 32)));
   					statInfos.put("download_counter",new Long(readLong()+(readLong() << 32)));
   					statInfos.put("shared_counter",new Long(readLong()+(readLong() << 32)));
					statInfos.put("nshared_files",new Long(readLong()));
					statInfos.put("tcp_upload_rate",new Long(readLong()));
					statInfos.put("tcp_download_rate",new Long(readLong()));
					statInfos.put("udp_upload_rate",new Long(readLong()));
					statInfos.put("udp_download_rate",new Long(readLong()));
					statInfos.put("ndownloading_files",new Long(readLong()));
					statInfos.put("ndownloaded_files",new Long(readLong()));
					break;
	    default :
		  debug("Fonction: "+n);
	       break;

	 }
	 } catch(IndexOutOfBoundsException e) {
	    e.printStackTrace();
	 }
      }

   }

}
