/*
 * Modal dialog that searches gene annotations by name and hands one chosen gene back to the code
 * that opened it. Each search from the button or the Enter key clears the previous result and
 * queries the selected gene set. A single match closes the dialog at once. Two to 250 matches fill
 * a sortable table, and the user picks one by Submit or by double-click. The caller reads
 * isGeneSubmitted and getHit once the dialog has been hidden.
 */
package plot.browser.gene;

import annotations.LocationSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.gene.GeneAnno;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.table.rendererseditors.TableSorter;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class GeneBrowser extends JDialog {

	/**
	 * Becomes true only through the Submit action or a search with exactly one match; Cancel and
	 * Escape leave it unchanged.
	 */
	boolean geneSubmitted = false;
	String submittedText = null;
	/**
	 * Set in geneSubmitted before addHits is called, so it already holds a pattern whenever the
	 * table has rows for the renderer to test.
	 */
	String submittedTextAsRegex = null;
	/**
	 * Cleared at the start of every search; then filled by a single-match search or, on Submit,
	 * from the selected table row.
	 */
	GeneAnno hit = null;
	
	private final LocationSet locationSet;
	
	private final GenericComboBox<LocationSet> geneSetCombo;
	private final TextEditorPanel textEditor;

	JTable geneHitTable;
	GeneHitTableModel model;
	TableSorter sorterModel;
	
	private final boolean showCombo;
	
	public final JButton cancelButton;
	public final JButton submitButton;
	public final JButton searchButton;
	
	
	public GeneBrowser (Frame owner, LocationSet locationSet){
		super(owner, "Gene Browser", true);
		
		this.locationSet = locationSet; 

		textEditor = new TextEditorPanel("", StaticSettings.MAX_NAME_SIZE, "Gene Name");
		List<LocationSet> geneSets = AnnoIndex.getInstance().
			locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(locationSet.getSequenceSet(), LocationType.Gene);
		geneSetCombo = new GenericComboBox<LocationSet>(geneSets);
		geneSetCombo.setObjectAsSelected(locationSet);
		// With no gene sets for the sequence set, the combo is neither laid out nor used, and
		// searches fall back to the dialog's own locationSet.
		showCombo = geneSets.size()>0;

	
		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton = new JButton(StaticSettings.ICON_GO);
		
		searchButton = new JButton("Search For Gene");
		searchButton.setToolTipText("Search for gene by name.  Asterisk can be used as wild-card.");
		submitButton.setToolTipText("Recenter plot around selected gene.");
		
		cancelButton.setToolTipText("Cancel");

		
		
		//wrapped tooltips for cells, bold where the cell matches the search
		geneHitTable = new JTable( ) {
            // Builds an HTML tooltip from the cell text, joining the pieces from wrapText at width
            // 70 with <br>. In the first three columns it also bolds cells whose text fully
            // matches the last search.
            public Component prepareRenderer ( TableCellRenderer renderer, int row, int column ) {
                Component c = super.prepareRenderer ( renderer, row, column );

                // The row here is a view row, so the value comes from the sorter rather than from
                // the unsorted model; the cast expects every cell to hold a String.
                String text  = (String) sorterModel.getValueAt ( row, column );

                if ( c instanceof DefaultTableCellRenderer )
                {
                    DefaultTableCellRenderer comp = ( DefaultTableCellRenderer ) c;
                   String[] tt=GuiUtilityMethods.wrapText(text, 70);
                   StringBuffer sb = new StringBuffer();
                   sb.append("<html>");
                   for (int i=0;i<tt.length;i++){
                	   sb.append(tt[i]);
                	   if (i+1<tt.length)
                		   sb.append("<br>");                		   
                   }
                   comp.setToolTipText (sb.toString() );
                    
                   // Pattern.matches needs the whole cell text to match, not just part of it;
                   // column 3 and beyond are never bolded.
                   if (column<3 && Pattern.matches(submittedTextAsRegex, text))
                	   comp.setFont(comp.getFont().deriveFont(Font.BOLD));
                }

                return c;
            }

		};
		
		geneHitTable.setColumnSelectionAllowed(false);
		geneHitTable.setRowSelectionAllowed(true);
		geneHitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		model = new GeneHitTableModel();
		// The sorter sits between the table and the model, so a view row can differ from a model
		// row once the user sorts by a header.
		sorterModel = new TableSorter(model, geneHitTable.getTableHeader());
		geneHitTable.getTableHeader().setReorderingAllowed(false);

		geneHitTable.setModel(sorterModel);
		geneHitTable.setFocusable(false);
		
		geneHitTable.addMouseListener(new MouseAdapter(){
			 public void mouseClicked(MouseEvent event){
				 int numClicks = event.getClickCount();

				 // Only double-clicks act. They go through submitButton so they take the same path
				 // as Submit, and only while it is enabled, which means exactly one row is
				 // selected.
				 if (numClicks!=2)
					 return;
				 				 
				 int row = geneHitTable.getSelectedRow();
				 if (row < 0) 
					 return;
				 if (submitButton.isEnabled())
					 submitButton.doClick();					 
					 
			 }
		 });
		
		updateColumns();
		
		initListeners();
		initLayout();
	}
	
	private void initListeners(){
		
		//proactively set the submit button to disabled.
		this.submitButton.setEnabled(false);
		
		
		this.searchButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				geneSubmitted();
			}			
		});

		this.submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				geneSubmitted = true;
				// After a multi-match search hit is null, so the choice comes from the table. The
				// selected view row is mapped back to a model row, and rows[0] exists because
				// Submit is enabled only with one row selected.
				if (hit==null){
					int[] rows = geneHitTable.getSelectedRows();
					hit = model.getGeneAnnoAtRow((sorterModel.getUnsortedRowNumber(rows[0])));
				}
				// Hiding the modal dialog lets the setVisible(true) call that showed it return to
				// the caller.
				setVisible(false);
			}			
		});
		
		this.cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}			
		});
		
		// Pressing Enter in the name field runs the same search as the Search button.
		textEditor.addEnterListener(new UpdateListener(){
			public void updated(Object object) {
				geneSubmitted();
			}		
		});
				
		geneHitTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// The button is enabled only for a single valid selection, so Submit can rely on
				// rows[0].
				submitButton.setEnabled(geneHitTable.getSelectedRows().length == 1 && geneHitTable.getSelectedRows()[0] != -1);
		}});
		
	}

	 private void updateColumns(){
		 TableColumn column = null;
		     // The first two columns get width 80, the next two 200, and any further column 50.
		     for (int i = 0; i < geneHitTable.getModel().getColumnCount(); i++) {
		         column = geneHitTable.getColumnModel().getColumn(i);
		         switch (i){
		         case (0):
		        	 column.setPreferredWidth(80);
		        	 break;
		         case (1):
		        	 column.setPreferredWidth(80);
		        	 break;
		         case (2):
		        	 column.setPreferredWidth(200);
		        	 break;
		         case (3):
		        	 column.setPreferredWidth(200);
		        	 break;		        	 
		         default:
		        	 column.setPreferredWidth(50);
		         
		         	
		         }
		     }
	 }
	 
	 
	 
	 
	private void geneSubmitted(){
		// Clears the earlier result, rows and Submit first, so a failed or rejected search can't
		// return a stale gene.
		hit = null;
		model.clearHits();
		submitButton.setEnabled(false);
		submittedText = textEditor.getFirstEntry();
		if (submittedText.isEmpty()){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("Submitted text was empty.");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		// Kept for the renderer's bolding, while the database query below receives the raw text.
		submittedTextAsRegex = FileAndStringUtilities.reformatQueryToRegex(false, submittedText);
		
		
		List<GeneAnno> genes;
		// The combo's choice is used only when the combo is shown.
		LocationSet lsToSearch = showCombo ? geneSetCombo.getCurrentSelectedObject(): locationSet; 
		
		try {
			genes = DatabaseFetcher.getInstance().geneAnno_GET_HITS(lsToSearch, submittedText);
		} catch (SQLException e) {
			JOptionPane optionPane = new JOptionPane();
			SoundController.getInstance().playError();
			optionPane.setMessage("Database Error occurred during search.");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			
			Logger.getLogger("log").log(Level.SEVERE, "Database Error occurred during gene search");
			
			return;
			
		}
		
		
		// Exactly one match is submitted straight away. More than 250 is rejected, for example 300
		// shows "Search matched too many genes (300)" and leaves the table empty. From 2 to 250
		// the matches fill the table. Zero gives "Name not found."
		if (genes.size()==1){
			hit = genes.get(0);
			geneSubmitted = true;
			setVisible(false);
		}else if (genes.size() > 250 ){			
			JOptionPane optionPane = new JOptionPane();
			SoundController.getInstance().playError();
			optionPane.setMessage("Search matched too many genes ("+genes.size()+")");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
			
			
		}else if (genes.size()>1){
			model.addHits(genes);
		}else{
			JOptionPane optionPane = new JOptionPane();
			SoundController.getInstance().playError();
			optionPane.setMessage("Name not found.");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		
	}

	
	private void initLayout() {
		this.setResizable(false);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));

		buttonPanel.add(submitButton);
		buttonPanel.add(cancelButton);

		
		
		JPanel editorPanel = new JPanel(new BorderLayout());
		if (showCombo){
			JPanel gc = GuiUtilityMethods.getComboPanel(geneSetCombo, "Select Gene Set");
			editorPanel.add(gc, BorderLayout.NORTH);
		}
		
		
		editorPanel.add(textEditor, BorderLayout.CENTER);
		JPanel sbPanel = new JPanel();
		sbPanel.add(searchButton);
	
		sbPanel.setBackground(Color.BLACK);
		sbPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		editorPanel.add(sbPanel, BorderLayout.SOUTH);
		
		
		editorPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		JScrollPane scroll = new JScrollPane(geneHitTable);
		
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
		outerPanel.add(editorPanel);
		outerPanel.add(scroll);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(outerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		JPanel contents = (JPanel) getContentPane();
		contents.setLayout(new BorderLayout());
		contents.add(mainPanel, BorderLayout.CENTER);
		
		// The preferred size is set on the content pane before pack(), and with resizing off this
		// is the dialog's fixed size.
		contents.setPreferredSize(new Dimension(650,500));
		
		
		
		pack();
	}
	
	
	

	/**
	 * Read after the dialog is hidden; it is true only if a gene was chosen.
	 */
	public boolean isGeneSubmitted() {
		return geneSubmitted;
	}

	/**
	 * May be null when the dialog was cancelled or the search failed.
	 */
	public GeneAnno getHit() {
		return hit;
	}

	/**
	 * JDialog calls this while it is being constructed, so the Escape action uses only inherited
	 * methods. Escape hides the dialog like Cancel unless the close operation is
	 * DO_NOTHING_ON_CLOSE.
	 */
	protected JRootPane createRootPane() {
		  KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		    JRootPane rootPane = new JRootPane();
		    rootPane.registerKeyboardAction( new ActionListener(){
		      public void actionPerformed( ActionEvent actionEvent ){
		    	  if (getDefaultCloseOperation()!=JDialog.DO_NOTHING_ON_CLOSE)
		    		  setVisible( false );
		      }
		    }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW );
		    return rootPane;
		  }
	
	
	
	

}
