import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each job of the client, through DonkeyCore and the table models as DonkeyGui joins them,
// against the stand-in core of stubs/ on a free port.
public class DonkeyJobsTest {

   CoreStandIn standIn;
   DonkeyCore core = new DonkeyCore();

   @Before
   public void startStandIn() throws Exception {
      // Port 0 lets the system pick a free port, which connect() reads back from the listener.
      standIn = new CoreStandIn(0,"secret");
      standIn.start();
   }

   @After
   public void stopStandIn() throws Exception {
      standIn.listener.close();
      if (core.isConnected())
         core.disconnect();
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      // Polls up to 50 times, 100 ms apart; the final assert fails the test if the condition never
      // held.
      for (int i=0;i<50 && !condition.call();i++)
         Thread.sleep(100);
      assertTrue(condition.call());
   }

   void connect(String password) throws Exception {
      // true here only means the socket opened: a wrong password is turned away later, as
      // wrongPasswordEndsTheConnection shows.
      assertTrue(core.connect("localhost",standIn.listener.getLocalPort(),password));
   }

   void welcomed() throws Exception {
      connect("secret");
      // 10 is the number of values that one client-stats message carries.
      waitFor(() -> core.serverInfos.size() == 4 && core.statInfos.size() == 10);
   }

   Vector server(long num) {
      // num is a long, so it boxes to the Long keys; each value is a Vector of address:port,
      // users, files and the connected flag.
      return (Vector)core.serverInfos.get(num);
   }

   /**
    * Returns -1 when no row's column 0 equals key, which must have the same boxed type, such as
    * 3L.
    */
   static int row(TableModel model,Object key) {
      for (int i=0;i<model.getRowCount();i++)
         if (model.getValueAt(i,0).equals(key))
            return i;
      return -1;
   }

   @Test
   public void handshakeBringsTheServersAndTheWelcome() throws Exception {
      welcomed();
      // A dotted IPv4 address, sent as four bytes, and a host name, sent as a string, both come
      // back as host:port.
      assertEquals("127.0.0.2:4661",server(0).get(0));
      assertEquals("old.localhost:4662",server(1).get(0));
      assertEquals(1520L,server(0).get(1));
      assertEquals(4L,server(0).get(2));
      assertEquals(Boolean.TRUE,server(0).get(3));
      assertEquals(Boolean.FALSE,server(1).get(3));
      waitFor(() -> core.console.getText().startsWith("Welcome"));
   }

   @Test
   public void wrongPasswordEndsTheConnection() throws Exception {
      connect("guess");
      waitFor(() -> !core.isConnected());
      assertTrue(core.console.getText().contains("Wrong password"));
      assertTrue(core.serverInfos.isEmpty());
   }

   @Test
   public void connectMoreConnectsTwoMoreServers() throws Exception {
      welcomed();
      core.connectMore();
      // ConnectMore connects the first two disconnected servers in list order, here servers 1 and
      // 2, which leaves server 3 off.
      waitFor(() -> server(1).get(3).equals(Boolean.TRUE) && server(2).get(3).equals(Boolean.TRUE));
      assertEquals(Boolean.FALSE,server(3).get(3));
   }

   @Test
   public void connectedBoxConnectsAndDisconnectsAServer() throws Exception {
      welcomed();
      ServerTableModel model = new ServerTableModel(core.serverInfos,core);
      int row = row(model,3L);
      assertTrue(model.isCellEditable(row,4));
      model.setValueAt(Boolean.TRUE,row,4);
      waitFor(() -> model.getValueAt(row,4).equals(Boolean.TRUE));
      model.setValueAt(Boolean.FALSE,row,4);
      waitFor(() -> model.getValueAt(row,4).equals(Boolean.FALSE));
   }

   @Test
   public void cleanOldRemovesTheDisconnectedServers() throws Exception {
      welcomed();
      core.cleanOld();
      waitFor(() -> core.console.getText().contains("Removed 3 old servers"));
   }

   @Test
   public void searchFindsMatchesOnConnectedServersAndExtendFindsMore() throws Exception {
      welcomed();
      Vector linux = core.search("linux");
      waitFor(() -> linux.size() == 2);
      core.extend();
      waitFor(() -> linux.size() == 4);
      for (int i=0;i<linux.size();i++)
         assertTrue(((Vector)linux.get(i)).get(1).toString().contains("linux"));
      // every word, in any case; this search's own Vector
      Vector guide = core.search("Linux GUIDE");
      waitFor(() -> guide.size() == 1);
      Vector result = (Vector)guide.get(0);
      assertEquals("linux_install_guide.pdf",result.get(1));
      assertEquals(3145728L,result.get(2));
      // This is the availability tag: the number of servers listing the file, whether they are
      // connected or not.
      assertEquals("2 ",result.get(3));
      assertEquals(4,linux.size());
   }

   @Test
   public void downloadBoxStartsADownloadAndRunningBoxPausesIt() throws Exception {
      welcomed();
      Vector results = core.search("kernel");
      waitFor(() -> results.size() == 1);
      ResultTableModel resultModel = new ResultTableModel(results,core);
      resultModel.setValueAt(Boolean.TRUE,0,4);
      // The tick is stored in the row at once, before the core answers.
      assertEquals(Boolean.TRUE,resultModel.getValueAt(0,4));
      waitFor(() -> core.fileInfos.size() == 1);

      DownloadTableModel model = new DownloadTableModel(core.fileInfos,core);
      assertEquals("linux_kernel_notes.txt",model.getValueAt(0,1));
      waitFor(() -> (Long)model.getValueAt(0,3) > 0 && (Float)model.getValueAt(0,5) > 0);
      assertEquals(Boolean.TRUE,model.getValueAt(0,7));
      model.setValueAt(Boolean.FALSE,0,7);
      waitFor(() -> model.getValueAt(0,7).equals(Boolean.FALSE));
      assertEquals(0f,model.getValueAt(0,5));

      // a file of size 0 shows 0 %
      Vector empty = core.search("empty");
      waitFor(() -> empty.size() == 1);
      core.download((Long)((Vector)empty.get(0)).get(0));
      waitFor(() -> core.fileInfos.size() == 2);
      // Download numbers count from 0 in request order, so the second download has key 1L.
      assertEquals(0f,((Vector)core.fileInfos.get(1L)).get(3)); // the second download
   }

   @Test
   public void statsFollowTheDownloads() throws Exception {
      welcomed();
      core.download(1L);
      StatTableModel model = new StatTableModel(core.statInfos);
      waitFor(() -> model.getValueAt(row(model,"ndownloading_files"),1).equals(1L)
                 && model.getValueAt(row(model,"tcp_download_rate"),1).equals(102400L));
      waitFor(() -> (Long)model.getValueAt(row(model,"download_counter"),1) > 0);
   }

   @Test
   public void killEndsTheCoreAndTheConnection() throws Exception {
      welcomed();
      core.kill();
      waitFor(() -> !core.isConnected());
      standIn.join(5000);
      assertFalse(standIn.isAlive());
   }

   @Test
   public void disconnectEndsTheConnectionAndConnectOpensANewOne() throws Exception {
      welcomed();
      core.disconnect();
      assertFalse(core.isConnected());
      connect("secret");
      // Three pieces mean two welcomes, because the console keeps its text across connections.
      waitFor(() -> core.console.getText().split("Welcome").length == 3);
      connect("secret"); // Connect pressed again while connected
      waitFor(() -> core.console.getText().split("Welcome").length == 4);
      core.connectMore();
      waitFor(() -> server(1).get(3).equals(Boolean.TRUE));
   }

   void clickHeader(JTable table,int col) {
      // x falls inside column col because JTable columns are 75 pixels wide by default; the event
      // is a single click at y 5.
      table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(),MouseEvent.MOUSE_CLICKED,
                                                          0,0,col * 75 + 10,5,1,false));
   }

   @Test
   public void headerClicksSortAndEditsReachTheRightRow() throws Exception {
      ServerTableModel model = new ServerTableModel(core.serverInfos,core);
      Vector refreshedOnEventThread = new Vector();
      // Records, for each change event the model fires, whether it came on the event dispatch
      // thread.
      model.addTableModelListener(e -> refreshedOnEventThread.add(SwingUtilities.isEventDispatchThread()));
      TableSorter sorter = new TableSorter(model);
      JTable table = new JTable(sorter);
      sorter.addMouseListenerToHeaderInTable(table);
      clickHeader(table,2); // while empty
      welcomed();
      sorter.tableChanged(null); // as the refresh does

      assertEquals(95L,sorter.getValueAt(0,2));
      assertEquals(1520L,sorter.getValueAt(3,2));
      clickHeader(table,2);
      assertEquals(1520L,sorter.getValueAt(0,2));
      assertEquals(95L,sorter.getValueAt(3,2));

      // Shown row 3 now holds the fewest users; modelRow maps it back so the edit reaches that
      // server, number 3.
      sorter.setValueAt(Boolean.TRUE,3,4);
      waitFor(() -> server(3).get(3).equals(Boolean.TRUE));
      assertEquals(Boolean.TRUE,sorter.getValueAt(3,4));
      waitFor(() -> !refreshedOnEventThread.isEmpty()); // the refresh, every 5 s
      assertEquals(Boolean.TRUE,refreshedOnEventThread.get(0));
   }

}
