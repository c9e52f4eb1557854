/*
 * Base class for table models that refresh themselves. Each instance starts a thread that, every
 * five seconds, queues fireTableDataChanged on the Swing event thread. As a result, subclasses
 * whose data changes on other threads need not fire events of their own.
 */
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public abstract class RefreshAbstractTableModel extends AbstractTableModel {

   public RefreshAbstractTableModel() {
       new Thread() { 
          public void run() {
             try {
                while (true) {
                   sleep(5000);
		   SwingUtilities.invokeLater(new Runnable() {
		      public void run() {
			 fireTableDataChanged();
		      }
		   });
		}
             } catch(Exception e) {
	           e.printStackTrace();
             }
          }
       }.start();
   }

   /**
    * Takes each column's class from the value in row 0, so it depends on that row existing and
    * holding a non-null value.
    */
   public Class getColumnClass(int col) {
      return getValueAt(0,col).getClass();
   }

}
