/*
 * Builds the Swing main window around a DonkeyCore. A splash image shows while five tabs are
 * assembled and is hidden after a fixed two-second pause. Buttons call the core's command methods
 * directly on the event thread. Each table wraps a model built over one of the core's public
 * tables in a TableSorter that sorts when its header is clicked.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;

public class DonkeyGui extends JFrame {
    
   /**
    * Runs on the thread that builds the window and blocks it for two seconds while the splash is
    * shown.
    */
   DonkeyGui(final DonkeyCore donkeyCore) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		    JWindow splash = new JWindow();
		    // Both the splash and the window icon are loaded from the root of the classpath.
		    splash.getContentPane().add(new JLabel (new ImageIcon(getClass().getResource("/splash.jpg"))));
		    splash.pack();
		    Dimension size = splash.getSize();
		    splash.setLocation( (screen.width-size.width)/2, (screen.height-size.height)/2 );
		    splash.setVisible(true);


        setTitle("jMoule");
        setSize(600,400);
        Dimension windowSize = this.getSize();
        setLocation( (screen.width-windowSize.width)/2, (screen.height-windowSize.height)/2 );

	setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/icon.gif")));
        addWindowListener(
                new WindowAdapter() {
                   public void windowClosing(WindowEvent evt) {
                      // Closing the window exits the whole process, including any reader thread.
                      System.exit(0);
                   }
                });


	final JTextField sText;
        final JPasswordField pText;

        //table of all tabbed views
	JTabbedPane tPane = new JTabbedPane();

        getContentPane().add(tPane);

        //connect panel
	JPanel cPanel = new JPanel();
	cPanel.add(new JLabel("Host : "));
        sText = new JTextField("",10);
        cPanel.add(sText);
        cPanel.add(new JLabel("Password : "));
        pText = new JPasswordField("",5);
	cPanel.add(pText);
	JButton cButton = new JButton("Connect");
	cPanel.add(cButton);
	JButton kButton = new JButton("Kill");
	cPanel.add(kButton);
	cButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
		      if (sText.getText().length()==0)
			 return;
		      // The port is always 4001. A second Connect replaces the current connection inside
		      // connect.
		      donkeyCore.connect(sText.getText(),4001,new String(pText.getPassword()));
		   }
		});
	kButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
		      // Before any connection exists, sendMessage fails here and prints its stack trace.
		      donkeyCore.kill();
		   }
		});
	tPane.add(cPanel,"Control");

        //servers panel
        JPanel sPanel = new JPanel(new BorderLayout() );

        JPanel sButtons = new JPanel();
	JButton mButton = new JButton("Connect More");
	sButtons.add(mButton);
	JButton oButton = new JButton("Clean Old Servers");
	sButtons.add(oButton);
        sPanel.add(sButtons,BorderLayout.NORTH);

	// Passes the core's live serverInfos table itself, not a snapshot.
	ServerTableModel dataModel = new ServerTableModel(donkeyCore.serverInfos,donkeyCore);
	TableSorter sorter = new TableSorter(dataModel); 
        JTable table = new JTable(sorter);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);

        sorter.addMouseListenerToHeaderInTable(table);
	
        sPanel.add(new JScrollPane(table),BorderLayout.CENTER);

	tPane.add(sPanel,"Servers");

	//servers panel
	mButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
		      donkeyCore.connectMore();
		   }
		});
	oButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
		      donkeyCore.cleanOld();
		   }
		});

        //search panel
        JPanel rPanel = new JPanel(new BorderLayout() );
        JPanel qPanel = new JPanel();
        qPanel.add(new JLabel("Query : "));
        final JTextField qText = new JTextField("",15);
        qPanel.add(qText);
        JButton rButton = new JButton("Search");
        qPanel.add(rButton);
        JButton eButton = new JButton("Extend");
        qPanel.add(eButton);
        rPanel.add(qPanel,BorderLayout.NORTH);

	final JTabbedPane resultPane = new JTabbedPane();

	rPanel.add(resultPane,BorderLayout.CENTER);
        final Vector resultTables = new Vector();

	rButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
		      if (qText.getText().length()==0)
			 return;
		      // Each search gets its own tab titled with the query. The returned Vector starts
		      // empty and the core's reader thread fills it.
		      Vector v = donkeyCore.search(qText.getText());
		      ResultTableModel dataModel = new ResultTableModel(v,donkeyCore);
		      TableSorter sorter = new TableSorter(dataModel); 
		      JTable table = new JTable(sorter);
		      table.setColumnSelectionAllowed(false);
		      table.setRowSelectionAllowed(false);
		      resultTables.add(table);

		      sorter.addMouseListenerToHeaderInTable(table);

		      resultPane.add(new JScrollPane(table),qText.getText());
		      // Brings the newest search tab to the front.
		      resultPane.setSelectedIndex(resultPane.getTabCount()-1);
		   }
		});

	eButton.addActionListener(
		new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
                      donkeyCore.extend();
		   }
		});
        tPane.add(rPanel,"Search");


        // downloads panel
	DownloadTableModel model = new DownloadTableModel(donkeyCore.fileInfos,donkeyCore);
	TableSorter sorter2 = new TableSorter(model); 
        JTable table2 = new JTable(sorter2);
        table2.setColumnSelectionAllowed(false);
        table2.setRowSelectionAllowed(false);

        sorter2.addMouseListenerToHeaderInTable(table2);

	tPane.add(new JScrollPane(table2),"Downloads");

        //console panel
	tPane.add(new JScrollPane(donkeyCore.console),"Console");

        //stats panel
	StatTableModel statsModel = new StatTableModel(donkeyCore.statInfos);
	TableSorter statsSorter = new TableSorter(statsModel); 
        JTable statsTable = new JTable(statsSorter);
        statsTable.setColumnSelectionAllowed(false);
        statsTable.setRowSelectionAllowed(false);

        statsSorter.addMouseListenerToHeaderInTable(statsTable);
	tPane.add(new JScrollPane(statsTable),"Stats");
	
	try {
	   // Keeps the splash on screen before the frame appears; an interruption just cuts the wait
	   // short.
	   Thread.sleep(2000);
	} catch(Exception e) {}

	splash.setVisible(false);

        show();

	
    } 
}
