/*
 * Lists a Hashtable of statistics as Name/Value rows: each cell call copies the keys or the values
 * to a new array and takes index row, and the Hashtable's two views walk its entries in the same
 * order.
 */
import java.util.Hashtable;

public class StatTableModel extends RefreshAbstractTableModel {

   Hashtable statInfos;
   String columns[] = {"Name","Value"};

   public StatTableModel(Hashtable statInfos) {
      super();

      this.statInfos = statInfos;
   }

   public int getColumnCount() {
      return columns.length;
   }

   public String getColumnName(int col) {
      return columns[col];
   }

   public int getRowCount() {
      return statInfos.size();
   }

   public Object getValueAt(int row, int col) {
      if (col == 0)
         return statInfos.keySet().toArray()[row];
      else
         return statInfos.values().toArray()[row];
   }

}
