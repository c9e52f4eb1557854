/*
 * Presents DonkeyCore.fileInfos as the downloads table. Column 0 is the file number key and the
 * other columns index into that file's row Vector. Editing the last column sends switchDownload
 * for that file.
 */
import java.util.Hashtable;
import java.util.Vector;

public class DownloadTableModel extends RefreshAbstractTableModel {

   Hashtable fileInfos; 
   String columns[] = {"Number","File Name","Size","Downloaded","%","Rate","ETA","Running"};

   DonkeyCore donkeyCore;

   public DownloadTableModel(Hashtable fileInfos,DonkeyCore donkeyCore) {
      super();

      this.donkeyCore=donkeyCore;
      this.fileInfos = fileInfos;
   }

   public int getColumnCount() {
      return columns.length;
   }

   public String getColumnName(int col) {
      return columns[col];
   }

   public int getRowCount() {
      return fileInfos.size();
   }

   /**
    * Rows follow the Hashtable's iteration order, which can change as entries are added. The key
    * and value arrays come from the same table, so row n's number and data match.
    */
   public Object getValueAt(int row, int col) {
      
      if (col == 0)
         return fileInfos.keySet().toArray()[row];	
      else
         return ((Vector)(fileInfos.values()).toArray()[row]).get(col-1);
   }

   public boolean isCellEditable(int row,int col) {
      return col == columns.length - 1;
   }

   /**
    * The Running checkbox value becomes the flag sent to the core. The cell changes only when the
    * next file message replaces the row.
    */
   public void setValueAt(Object value,int row,int col) {
      donkeyCore.switchDownload((Long)getValueAt(row,0),((Boolean)value).booleanValue());
	
   }

}
