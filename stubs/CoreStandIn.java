/*
 * A stand-in for the download core, the separate daemon that this client controls and
 * that can't be had here. It speaks the core's GUI protocol as DonkeyCore.java does,
 * on the loopback address only, one GUI at a time, and keeps its own small network,
 * read from stubs/network.txt: servers, the files they offer, and its downloads.
 *
 * Start it from the project's root: java stubs/CoreStandIn.java [port] [password]
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CoreStandIn extends Thread {

   static class Server {
      int num, port, users;
      String address;
      boolean connected;
      Vector files = new Vector();
   }

   static class SharedFile {
      int num, size;
      String name;
   }

   static class Download {
      int num, downloaded;
      SharedFile file;
      boolean running = true;
   }

   /**
    * Downloads here are simulated: each second a running download grows by this amount for each
    * connected server that lists the file, whereas the real core transfers actual data from peers.
    */
   static final int RATE_PER_SOURCE = 102400; // bytes a second from each connected server

   ServerSocket listener;
   String password;
   Vector servers = new Vector();
   Hashtable files = new Hashtable(); // name -> SharedFile; its num is its result num
   Vector downloads = new Vector();

   Socket gui;
   boolean welcomed;
   DataInputStream in;
   byte body[];
   int pos;
   ByteArrayOutputStream message;

   int searchNum = -1;
   String words[];
   Vector asked, found;

   public static void main(String argv[]) throws Exception {
      int port = argv.length > 0 ? Integer.parseInt(argv[0]) : 4001;
      CoreStandIn core = new CoreStandIn(port,argv.length > 1 ? argv[1] : "");
      System.out.println("stand-in core listening on " + core.listener.getLocalSocketAddress());
      core.run();
   }

   public CoreStandIn(int port,String password) throws IOException {
      this.password = password;
      BufferedReader r = new BufferedReader(new FileReader("stubs/network.txt"));
      Server server = null;
      for (String line; (line = r.readLine()) != null;) {
         String f[] = line.trim().split("\\s+");
         if (f[0].equals("server")) {
            server = new Server();
            server.num = servers.size();
            server.address = f[1];
            server.port = Integer.parseInt(f[2]);
            server.users = Integer.parseInt(f[3]);
            server.connected = servers.isEmpty();
            servers.add(server);
         } else if (f[0].equals("file")) {
            SharedFile file = (SharedFile)files.get(f[1]);
            if (file == null) {
               file = new SharedFile();
               file.num = files.size();
               file.name = f[1];
               file.size = Integer.parseInt(f[2]);
               files.put(file.name,file);
            }
            server.files.add(file);
         }
      }
      r.close();
      listener = new ServerSocket(port,50,InetAddress.getLoopbackAddress());
   }

   public void run() {
      Thread ticker = new Thread() {
         public void run() {
            try {
               while (!listener.isClosed()) {
                  sleep(1000);
                  tick();
               }
            } catch(InterruptedException e) {
            }
         }
      };
      ticker.setDaemon(true);
      ticker.start();
      while (!listener.isClosed()) {
         try {
            serve(listener.accept());
         } catch(IOException e) {
         }
         synchronized (this) {
            welcomed = false;
         }
      }
   }

   void serve(Socket socket) throws IOException {
      try {
         in = new DataInputStream(socket.getInputStream());
         synchronized (this) {
            gui = socket;
            begin(0);
            int32(10);
            send();
         }
         readMessage(); // GuiProtocol
         boolean ok = readMessage() == 5 && readString().equals(password);
         synchronized (this) {
            if (!ok) {
               console("Wrong password: connection refused\n");
               return;
            }
            console("Welcome to the stand-in core: " + servers.size() + " servers, "
                    + downloads.size() + " downloads\n");
            for (int i=0;i<servers.size();i++)
               serverInfo((Server)servers.get(i));
            for (int i=0;i<downloads.size();i++)
               fileInfo((Download)downloads.get(i));
            clientStats();
            searchNum = -1; // a new GUI has made no search yet
            welcomed = true;
         }
         while (true) {
            int opcode = readMessage();
            synchronized (this) {
               handle(opcode);
            }
         }
      } finally {
         socket.close();
      }
   }

   void handle(int opcode) throws IOException {
      switch (opcode) {
         case 1: // ConnectMore
            int n = 0;
            for (int i=0;i<servers.size() && n<2;i++) {
               Server s = (Server)servers.get(i);
               if (!s.connected) {
                  setConnected(s,true);
                  n++;
               }
            }
            break;
         case 2: // CleanOld
            int before = servers.size();
            for (int i=servers.size()-1;i>=0;i--)
               if (!((Server)servers.get(i)).connected)
                  servers.remove(i);
            console("Removed " + (before - servers.size()) + " old servers\n");
            break;
         case 3: // Kill
            listener.close();
            gui.close();
            break;
         case 4: // ExtendSearch: the servers not yet asked
            if (searchNum >= 0) {
               Vector rest = new Vector(servers);
               rest.removeAll(asked);
               ask(rest);
            }
            break;
         case 21: // ConnectServer
         case 22: // DisconnectServer
            int num = readInt32();
            for (int i=0;i<servers.size();i++) {
               Server s = (Server)servers.get(i);
               if (s.num == num)
                  setConnected(s,opcode == 21);
            }
            break;
         case 23: // SwitchDownload
            num = readInt32();
            if (num < downloads.size()) {
               Download d = (Download)downloads.get(num);
               if (d.downloaded < d.file.size)
                  d.running = readInt8() == 1;
               fileInfo(d);
            }
            break;
         case 42: // Search
            searchNum = readInt32();
            readInt8();
            readString();
            // Only the last string is used, as lower-cased words matched against file names inside
            // this process, whereas the real core passes the query on to servers.
            words = readString().toLowerCase().trim().split("\\s+");
            asked = new Vector();
            found = new Vector();
            Vector connected = new Vector();
            for (int i=0;i<servers.size();i++)
               if (((Server)servers.get(i)).connected)
                  connected.add(servers.get(i));
            ask(connected);
            break;
         case 50: // Download
            n = readInt16();
            for (int i=0;i<n;i++)
               readString();
            num = readInt32();
            for (Enumeration e=files.elements();e.hasMoreElements();) {
               SharedFile file = (SharedFile)e.nextElement();
               if (file.num == num) {
                  Download d = new Download();
                  d.num = downloads.size();
                  d.file = file;
                  downloads.add(d);
                  console("Downloading " + file.name + "\n");
                  fileInfo(d);
               }
            }
            break;
      }
   }

   void setConnected(Server s,boolean connected) throws IOException {
      s.connected = connected;
      begin(13);
      int32(s.num);
      int8(connected ? 2 : 0);
      send();
      console((connected ? "Connected to " : "Disconnected from ") + s.address + ":" + s.port + "\n");
   }

   // sends each file of these servers that matches the last search and was not sent for it yet
   void ask(Vector toAsk) throws IOException {
      for (int i=0;i<toAsk.size();i++) {
         Server s = (Server)toAsk.get(i);
         asked.add(s);
         for (int j=0;j<s.files.size();j++) {
            SharedFile file = (SharedFile)s.files.get(j);
            boolean matches = !found.contains(file);
            for (int k=0;k<words.length;k++)
               matches = matches && file.name.toLowerCase().contains(words[k]);
            if (matches) {
               found.add(file);
               resultInfo(file);
               begin(5);
               int32(searchNum);
               int32(file.num);
               send();
            }
         }
      }
   }

   int sources(SharedFile file,boolean connectedOnly) {
      int n = 0;
      for (int i=0;i<servers.size();i++) {
         Server s = (Server)servers.get(i);
         if (s.files.contains(file) && (s.connected || !connectedOnly))
            n++;
      }
      return n;
   }

   int rate(Download d) {
      if (!d.running || d.downloaded >= d.file.size)
         return 0;
      return RATE_PER_SOURCE * sources(d.file,true);
   }

   synchronized void tick() {
      for (int i=0;i<downloads.size();i++) {
         Download d = (Download)downloads.get(i);
         d.downloaded = Math.min(d.file.size,d.downloaded + rate(d));
      }
      if (!welcomed)
         return;
      try {
         for (int i=0;i<downloads.size();i++)
            fileInfo((Download)downloads.get(i));
         clientStats();
      } catch(IOException e) {
      }
   }

   void serverInfo(Server s) throws IOException {
      begin(26);
      int32(s.num);
      int32(0);
      if (s.address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
         int8(0);
         String b[] = s.address.split("\\.");
         for (int i=0;i<4;i++)
            int8(Integer.parseInt(b[i]));
      } else {
         int8(1);
         string(s.address);
      }
      int16(s.port);
      int32(s.users / 10); // score
      int16(0); // tags
      int32(s.users);
      int32(s.files.size());
      int8(s.connected ? 2 : 0);
      send();
   }

   void resultInfo(SharedFile file) throws IOException {
      begin(4);
      int32(file.num);
      int32(0);
      int16(1);
      string(file.name);
      md4();
      int32(file.size);
      string(file.name.substring(file.name.lastIndexOf('.') + 1)); // format
      string(""); // type
      int16(1); // tags
      string("availability");
      int8(0);
      int32(sources(file,false));
      string(""); // comment
      int8(0);
      send();
   }

   void fileInfo(Download d) throws IOException {
      begin(40);
      int32(d.num);
      int32(0);
      int16(1);
      string(d.file.name);
      md4();
      int32(d.file.size);
      int32(d.downloaded);
      int32(sources(d.file,false)); // locations
      int32(sources(d.file,true)); // clients
      int8(d.downloaded >= d.file.size ? 2 : d.running ? 0 : 1);
      string(""); // chunks
      string(""); // availability
      string("" + rate(d));
      int16(0); // chunk ages
      string("0"); // age
      int8(0); // format unknown
      send();
   }

   void clientStats() throws IOException {
      long downloaded = 0;
      int rate = 0, complete = 0;
      for (int i=0;i<downloads.size();i++) {
         Download d = (Download)downloads.get(i);
         downloaded += d.downloaded;
         rate += rate(d);
         if (d.downloaded >= d.file.size)
            complete++;
      }
      begin(49);
      int64(0); // upload counter
      int64(downloaded);
      int64(0); // shared counter
      int32(complete); // shared files: the downloaded ones
      int32(0);
      int32(rate);
      int32(0);
      int32(0);
      int32(downloads.size() - complete);
      int32(complete);
      send();
   }

   void console(String s) throws IOException {
      begin(19);
      string(s);
      send();
   }

   // writing a message: its opcode, the body, then send() frames it
   void begin(int opcode) {
      message = new ByteArrayOutputStream();
      int16(opcode);
   }

   void int8(int v) {
      message.write(v);
   }

   void int16(int v) {
      int8(v & 255);
      int8((v >> 8) & 255);
   }

   void int32(long v) {
      int16((int)(v & 0xffff));
      int16((int)((v >> 16) & 0xffff));
   }

   void int64(long v) {
      int32(v);
      int32(v >>> 32);
   }

   void string(String s) {
      byte b[] = s.getBytes();
      int16(b.length);
      message.write(b,0,b.length);
   }

   void md4() {
      for (int i=0;i<16;i++)
         int8(0);
   }

   void send() throws IOException {
      byte b[] = message.toByteArray();
      message = new ByteArrayOutputStream();
      int32(b.length);
      message.write(b,0,b.length);
      gui.getOutputStream().write(message.toByteArray());
   }

   // reading a message: readMessage() returns its opcode, the rest is read from body
   int readMessage() throws IOException {
      body = new byte[4];
      in.readFully(body);
      pos = 0;
      body = new byte[readInt32()];
      in.readFully(body);
      pos = 0;
      return readInt16();
   }

   int readInt8() {
      return body[pos++] & 255;
   }

   int readInt16() {
      return readInt8() | (readInt8() << 8);
   }

   int readInt32() {
      return readInt16() | (readInt16() << 16);
   }

   String readString() {
      int l = readInt16();
      pos += l;
      return new String(body,pos - l,l);
   }

}
