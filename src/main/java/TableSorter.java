/*
 * Presents a wrapped TableModel's rows reordered by one column: rows maps each shown row to a
 * model row, and reads, editability and edits all go through that map. A change event from the
 * model, or a header click, rebuilds the map and fires a full data change; until a column is
 * chosen the model's order is kept, and clicking the same column again flips the direction.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel implements TableModelListener {

   TableModel model;
   Vector rows = new Vector(); // the wrapped model's row of each row shown
   /**
    * -1 means no column is chosen, so sort() keeps the model's order.
    */
   int sortColumn = -1;
   boolean ascending = true;

   public TableSorter(TableModel model) {
      super();

      this.model = model;
      model.addTableModelListener(this);
      sort();
   }

   void sort() {
      final int col = sortColumn;
      final boolean up = ascending;
      // Indexed by model row, so each value is read once, not once per comparison.
      final Vector keys = new Vector(); // the values sorted by, read once
      Vector sorted = new Vector();
      for (int i=0;i<model.getRowCount();i++) {
         sorted.add(new Integer(i));
         if (col >= 0)
            keys.add(model.getValueAt(i,col));
      }
      if (col >= 0)
         Collections.sort(sorted,new Comparator() {
            public int compare(Object a,Object b) {
               // Values of the sort column must be Comparable with one another; Collections.sort
               // is stable, so equal values keep the model's order.
               Comparable ka = (Comparable)keys.get(((Integer)a).intValue());
               int c = ka.compareTo(keys.get(((Integer)b).intValue()));
               return up ? c : -c;
            }
         });
      rows = sorted;
   }

   public void tableChanged(TableModelEvent e) {
      sort();
      fireTableDataChanged();
   }

   public void addMouseListenerToHeaderInTable(final JTable table) {
      table.getTableHeader().addMouseListener(
            new MouseAdapter() {
               public void mouseClicked(MouseEvent e) {
                  // Converts the clicked header position to a model column, so moved columns still
                  // sort their own data; the result is -1 when no column is there.
                  int col = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
                  if (col < 0)
                     return;
                  // A newly chosen column starts ascending; clicking column 2 twice gives
                  // ascending, then descending.
                  ascending = col != sortColumn || !ascending;
                  sortColumn = col;
                  tableChanged(null);
               }
            });
   }

   int modelRow(int row) {
      return ((Integer)rows.get(row)).intValue();
   }

   public int getRowCount() {
      return rows.size();
   }

   public int getColumnCount() {
      return model.getColumnCount();
   }

   public String getColumnName(int col) {
      return model.getColumnName(col);
   }

   public Class getColumnClass(int col) {
      return model.getColumnClass(col);
   }

   public Object getValueAt(int row,int col) {
      return model.getValueAt(modelRow(row),col);
   }

   public boolean isCellEditable(int row,int col) {
      return model.isCellEditable(modelRow(row),col);
   }

   public void setValueAt(Object value,int row,int col) {
      model.setValueAt(value,modelRow(row),col);
   }

}
