import java.util.Hashtable;

// the servers are a Hashtable of Vectors, shown as DownloadTableModel shows the downloads
public class ServerTableModel extends DownloadTableModel {

   public ServerTableModel(Hashtable serverInfos,DonkeyCore donkeyCore) {
      super(serverInfos,donkeyCore);

      columns = new String[] {"Number","Address","Users","Files","Connected"};
   }

   /**
    * The box is not stored here; it shows the new state once the core's reply updates serverInfos.
    */
   public void setValueAt(Object value,int row,int col) {
      Long id = (Long)getValueAt(row,0);

      if (((Boolean)value).booleanValue())
         donkeyCore.connectServer(id);
      else
         donkeyCore.disconnectServer(id);
   }

}
