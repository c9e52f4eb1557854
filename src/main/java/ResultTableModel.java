/*
 * Shows one search's results as a table whose rows are Vectors holding the columns in order; only
 * the last cell, Download, is editable, and ticking it stores true in that row and asks DonkeyCore
 * to download the result numbered in column 0.
 */
import java.util.Vector;

public class ResultTableModel extends RefreshAbstractTableModel {

   Vector results;
   String columns[] = {"Number","File Name","Size","Tags","Download"};

   DonkeyCore donkeyCore;

   public ResultTableModel(Vector results,DonkeyCore donkeyCore) {
      super();

      this.donkeyCore=donkeyCore;
      this.results = results;
   }

   public int getColumnCount() {
      return columns.length;
   }

   public String getColumnName(int col) {
      return columns[col];
   }

   public int getRowCount() {
      return results.size();
   }

   public Object getValueAt(int row, int col) {
      return ((Vector)results.get(row)).get(col);
   }

   public boolean isCellEditable(int row,int col) {
      return col == columns.length - 1;
   }

   public void setValueAt(Object value,int row,int col) {
      if (((Boolean)value).booleanValue() == false)
         return; // a download once asked for stays ticked
      ((Vector)results.get(row)).setElementAt(value,col);
      // Column 0 must hold a Long result number, or the cast throws.
      donkeyCore.download((Long)getValueAt(row,0));
   }

}
