/*
 * Presents a table of the active and archived databases, with buttons to create, import, export,
 * activate, delete and rename them. Each button handler first disables every control through
 * lockDownEverything, then checks its preconditions (selection, free disk space, name uniqueness,
 * archive version). On any refusal it re-enables the controls through relaxLockdown. Otherwise it
 * hands a DatabaseTask to runTask, which shows modal progress, reloads the table and re-enables
 * the controls, or exits the application after an activation. A background thread measures the
 * active database directory into dbSize, and the export and activate handlers wait on
 * isCalculatingDatabaseSize before relying on it.
 */
package gui.menus.database;

import gui.interfaces.SelectionListener;
import gui.main.GUIController;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.database.storage.ArchiveData;
import gui.menus.database.storage.DatabaseUtilities;
import gui.menus.workers.DatabaseActivator;
import gui.menus.workers.DatabaseCreateNew;
import gui.menus.workers.DatabaseDeleteArchive;
import gui.menus.workers.DatabaseExporter;
import gui.menus.workers.DatabaseImporter;
import gui.menus.workers.DatabaseTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.math.util.MathUtils;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.MathStatics;
import utilities.gui.GuiUtilityMethods;

public class DatabaseManagerMenu extends MenuPanel implements SelectionListener<ArchiveData>
{
	private final JButton createButton = new JButton("Create");
	private final JButton importButton = new JButton("Import");
	private final JButton exportButton = new JButton("Export");
	private final JButton activateButton = new JButton("Activate");
	private final JButton deleteButton = new JButton("Delete");
	private final JButton renameButton = new JButton("Rename");
	/**
	 * Built once in the constructor; runTask replaces its model contents after each completed task
	 * instead of creating a new table.
	 */
	private final DatabaseTable dbTable;
	/**
	 * Written by the size-scan thread and polled by the button handlers on the event thread, hence
	 * volatile.
	 */
	private volatile boolean isCalculatingDatabaseSize = false;
	/**
	 * Holds -1 until the background scan finishes; it feeds the activation space estimate and is
	 * pushed into the table model after each task.
	 */
	private long dbSize = -1;

	public DatabaseManagerMenu()
	{
		super(false, true, false);
		cancelButton.setToolTipText("Close Menu");
		List<ArchiveData> data = new ArrayList<ArchiveData>();
		try
		{
			// If the archive properties cannot be read, the stack trace is printed and the table
			// starts empty.
			data.addAll(DatabaseUtilities.getArchivedDatabaseProperties(true));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		dbTable = new DatabaseTable(data.toArray(new ArchiveData[data.size()]));
		// initListeners must follow the table's creation because it registers on dbTable, and
		// initSettings then disables the selection-dependent buttons by passing a null selection.
		initListeners();
		initTooltips();
		initSettings();
		initButtons();
		initLayout();
		// Started last because the scan thread writes its result into the table model, which must
		// already exist.
		calculateDatabaseSize();
		long space = StaticSettings.ACTIVE_DATABASE_DIRECTORY.getUsableSpace();
		long gB = 1024 * 1024 * 1024;
		// Warns below 5 GiB (gB is 1,073,741,824 bytes); for example, 3,221,225,472 free bytes
		// rounds to 3.0 in the message.
		if(space < 5L*gB)
		{
			double mB = MathUtils.round((double)space/(double)gB, 1);
			JOptionPane.showMessageDialog(null,
			    "Your hard drive is getting low on space (" + 
					NumberFormat.getInstance().format(mB) + "GB available).\n" +
			    "MochiView needs hard drive space for temporary files.  Depending on\n "
					+ "the size of your databases and files, you may encounter problems\n "
					+ "with import/export and database management.", 
					"Warning",
					JOptionPane.WARNING_MESSAGE);
		}
		
	}
	
	private void calculateDatabaseSize()
	{
		// A scan already in progress is left to finish; a new scan resets dbSize to -1 so stale
		// sizes are not used.
		if(isCalculatingDatabaseSize)
		{
			return;
		}
		else
		{
			dbSize = -1;
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Sums every file under the active directory, then shows the total in the table
				// before clearing the flag.
				dbSize = FileAndStringUtilities.recursiveLength(StaticSettings.ACTIVE_DATABASE_DIRECTORY, 0);
				dbTable.getCoreModel().setActiveLength(dbSize);
				dbTable.repaint();
				isCalculatingDatabaseSize = false;
			}
		});
		// Set before start() so a handler checking the flag immediately afterwards already sees
		// the scan as running.
		isCalculatingDatabaseSize = true;
		t.start();
	}

	private void initListeners()
	{
		dbTable.addArchiveSelectionListener(this);
		createButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Locking first stops a second click from starting a parallel operation while
				// dialogs are open.
				lockDownEverything();
				long space = StaticSettings.ACTIVE_DATABASE_DIRECTORY.getUsableSpace();
				// Requires 10,000,000 free bytes (decimal megabytes) before a new database may be
				// created.
				if(space < (10 * 1000 * 1000))
				{
					long mB = (long) (MathStatics.convertToMB(space));
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "Hard drive lacks sufficient space (" + NumberFormat.getInstance().format(mB)
					        + "MB available)", "", JOptionPane.ERROR_MESSAGE);
					relaxLockdown();
					return;
				}
				// A null name means the user is always prompted.
				String name = promptForNameIfNotUnique(null);
				if(name == null)
				{
					relaxLockdown();
					return;
				}
				DatabaseTask task = new DatabaseCreateNew(DatabaseManagerMenu.this, name);
				runTask(task);
			}
		});

		importButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				lockDownEverything();
				MyFileChooser fc = new MyFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.setFileFilter(new FileFilter()
				{
					@Override
					public boolean accept(File f)
					{
						// Directories stay visible so the user can navigate; files pass only with
						// a cvw suffix, case-insensitive.
						return f.isDirectory() || FileAndStringUtilities.getFileSuffix(f).equalsIgnoreCase("cvw");
					}

					@Override
					public String getDescription()
					{
						return "ChipView Archive (*.cvw)";
					}
				});
				int returnVal = fc.showOpenDialog(DatabaseManagerMenu.this);
				// Only an explicit cancel returns here; a missing or nonexistent selection is
				// caught by the next check.
				if(returnVal == JFileChooser.CANCEL_OPTION)
				{
					relaxLockdown();
					return;
				}
				File f = fc.getSelectedFile();
				if(f == null || !f.exists())
				{
					relaxLockdown();
					return;
				}
				long space = StaticSettings.ACTIVE_DATABASE_DIRECTORY.getUsableSpace();
				// Needs 1.5 times the archive size free: a 200 MB archive needs 300 MB. The
				// message reports the archive size, not the free space.
				if(space < (f.length() * 1.5))
				{
					long mB = (long) (f.length() / 1024.0 / 1024.0);
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "Hard drive lacks sufficient space (" + NumberFormat.getInstance().format(mB)
					        + "MB required)", "", JOptionPane.ERROR_MESSAGE);
					relaxLockdown();
					return;
				}
				ArchiveData ad;
				try
				{
					ad = DatabaseUtilities.getArchiveData(f, false);
				}
				catch (IOException e1)
				{
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "Not a valid archive!\n"+e1.getMessage(), "",
					    JOptionPane.ERROR_MESSAGE);
					relaxLockdown();
					return;
				}
				// The 0.00001 tolerance keeps an equal version from being rejected through
				// floating-point rounding; an archive at 2.1 against a program at 2.0 is refused.
				if(Double.parseDouble(ad.getVersion()) - 0.00001 > Double.parseDouble(DefaultSettings.VERSION))
				{
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "Cannot import. Database was created using a more recent version: "
					        + Double.parseDouble(ad.getVersion()), "ERROR", JOptionPane.ERROR_MESSAGE);
					relaxLockdown();
					return;
				}
				
				// The name stored in the archive is kept unless it is already taken.
				String name = promptForNameIfNotUnique(ad.getName());
				if(name == null)
				{
					relaxLockdown();
					return;
				}
				DatabaseTask task = new DatabaseImporter(DatabaseManagerMenu.this,f, name);
				runTask(task);
			}
		});
		
		exportButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ArchiveData ad = dbTable.getCurrentSelection();
				// Returns before locking, so nothing needs to be relaxed.
				if(ad == null)
				{
					return;
				}
				lockDownEverything();
				
				
				
				MyFileChooser fc = new MyFileChooser();
				int returnVal = fc.showSaveDialog(DatabaseManagerMenu.this);
				if(returnVal == JFileChooser.CANCEL_OPTION)
				{
					relaxLockdown();
					return;
				}
				File f = fc.getSelectedFile();
				if(f == null)
				{
					relaxLockdown();
					return;
				}
				// Case-sensitive, so a path ending in ".CVW" still gets ".cvw" appended.
				if (!f.getPath().endsWith(".cvw"))
				{
					f = new File(f.getPath() + ".cvw");
				}
				// Existing files are never overwritten; the user must pick another name.
				if (f.exists())
				{
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "A file with that name already exists!", "",
					    JOptionPane.ERROR_MESSAGE);
					relaxLockdown();
					return;
				}

				
				
				boolean isCurrentlyLocked;
				// The active database's lock state comes from global settings; an archived one's
				// is read from its archive file.
				if(ad.isActive())
				{
					isCurrentlyLocked = GlobalSettings.getInstance().isLockMode();
				}
				else
				{
					try
					{
						isCurrentlyLocked = DatabaseUtilities.isArchiveLocked(ad.getArchiveFile());						
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
						JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
						    "An error occurred while reading the archive.", "",
						    JOptionPane.ERROR_MESSAGE);
						relaxLockdown();
						return;
					}
				}
				
				boolean locked;
				// If the database is unlocked and tabs are open, the user is asked (default No).
				// With no tabs the export is unlocked. Otherwise an already locked database stays
				// locked.
				if(!isCurrentlyLocked && GUIController.getInstance().getTabCount() > 0)
				{
					Object[] options = { "Yes", "No"};
					int n = JOptionPane.showOptionDialog(DatabaseManagerMenu.this.getRootPane(),
						    "Would you like to lock the archive in view-only mode?", "Archive Mode",
						    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
						    options[1]);
					locked = (n == JOptionPane.YES_OPTION);
				}
				else if(GUIController.getInstance().getTabCount() == 0)
				{
					locked = false;
				}
				else
				{
					locked = isCurrentlyLocked;
				}
				
				if(ad.isActive())
				{
					// Polls every 10 ms until the scan clears the flag, so the exporter of the
					// active database starts only after dbSize is final.
					if(isCalculatingDatabaseSize)
					{
						while(isCalculatingDatabaseSize)
						{
							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e1)
							{
								e1.printStackTrace();
							}
						}
					}
				}
				// Both the current and the requested lock state are passed so the exporter can
				// tell whether the mode changes.
				DatabaseTask task = new DatabaseExporter(DatabaseManagerMenu.this,f,ad,isCurrentlyLocked, locked);
				runTask(task);
			}
		});
		
		activateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ArchiveData ad = dbTable.getCurrentSelection();
				// Activating the already active database, or nothing, is ignored.
				if(ad == null || ad.isActive())
				{
					return;
				}
				else
				{
					lockDownEverything();
					// Waiting is required because the space estimate below uses dbSize.
					while(isCalculatingDatabaseSize)
					{
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
					}
					long space = StaticSettings.ACTIVE_DATABASE_DIRECTORY.getUsableSpace();
					// Estimate: a quarter of the active directory plus six times the archive file;
					// 800 MB active and 100 MB archive gives 200 + 600 = 800 MB.
					long roomNeeded = dbSize/4 + ad.getArchiveFile().length()*6;
					if(space < roomNeeded)
					{
						long mB = (long) (space / 1024.0 / 1024.0);
						JOptionPane.showMessageDialog(DatabaseManagerMenu.this, "Hard drive lacks sufficient space (" +
								NumberFormat.getInstance().format(mB) + "MB available)", "", JOptionPane.ERROR_MESSAGE);
						relaxLockdown();
						return;
					}
					Object[] options = { "Yes", "No"};
					int n = JOptionPane.showOptionDialog(DatabaseManagerMenu.this.getRootPane(),
						    "Activating a new database will require a restart upon completion. Proceed?", "Preferences",
						    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
						    options[0]);
					boolean proceed = (n == JOptionPane.YES_OPTION);
					if(!proceed)
					{
						relaxLockdown();
						return;
					}
					
					// Reuses the Yes/No options; Yes, the default, keeps the current general
					// preferences.
					n = JOptionPane.showOptionDialog(DatabaseManagerMenu.this.getRootPane(),
						    "Would you like to keep your current general preferences in place,\n"
						    + "   (as opposed to using those bundled with the archive)?", "Preferences",
						    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
						    options[0]);
					boolean keepGeneralPreferences = (n == JOptionPane.YES_OPTION);					
					DatabaseTask task = new DatabaseActivator(DatabaseManagerMenu.this,ad, keepGeneralPreferences);
					// Passing true makes runTask end the application instead of reloading the
					// table.
					runTask(task,true);
				}
			}
		});
		
		deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ArchiveData ad = dbTable.getCurrentSelection();
				if(ad == null || ad.isActive())
				{
					return;
				}
				else
				{
					lockDownEverything();
					Object[] options = { "Proceed", "Cancel"};
					// "Proceed" is option index 0 and so maps to YES_OPTION; Cancel and closing
					// the dialog both count as a refusal.
					int n = JOptionPane.showOptionDialog(DatabaseManagerMenu.this.getRootPane(),
						    "Are you sure you want to delete '" + ad.getName() + "'?",
						    "Verification", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
						    options[1]);
					boolean pressedYes = (n == JOptionPane.YES_OPTION);
					if(!pressedYes)
					{
						relaxLockdown();
						return;
					}
					DatabaseTask task = new DatabaseDeleteArchive(DatabaseManagerMenu.this,ad.getArchiveFile());
					runTask(task);
				}
			}
		});
		
		renameButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ArchiveData ad = dbTable.getCurrentSelection();
				if(ad == null)
				{
					return;
				}
				lockDownEverything();
				// Prompting happens before the try, but the early return inside it still reaches
				// finally, so the lockdown is always relaxed.
				String name = promptForNewName(ad.getName());
				try
				{
					if(name == null)
					{
						return;
					}
					// The active database's name is stored apart from the archive files, so each
					// case uses its own update call.
					if(ad.isActive())
					{
						DatabaseUtilities.updateActiveName(name);
					}
					else
					{
						DatabaseUtilities.updateArchiveName(ad.getArchiveFile(), name);
					}	
					// ad.getName() still returns the old name here, which lets the table locate
					// and update the row without a reload.
					dbTable.getCoreModel().changeName(ad.getName(),name);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					JOptionPane.showMessageDialog(DatabaseManagerMenu.this,
					    "An error occurred while renaming the database.\n" + e1.getMessage(), "",
					    JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					relaxLockdown();
				}
			}
		});
	}

	/**
	 * Returns null on cancel, an unchanged name, an empty name, a taken name or a file-system
	 * error; nameToBeReplaced must be non-null. An unchanged name returns silently, before the
	 * uniqueness check.
	 */
	private String promptForNewName(String nameToBeReplaced)
	{
		try
		{
			String msg = "Enter a new database name: ";
			String response = JOptionPane.showInputDialog(this, msg, "", JOptionPane.QUESTION_MESSAGE);
			if (response == null || nameToBeReplaced.equals(response))
			{
				return null;
			}
			if (response.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Sorry.  Empty names are not allowed.", "",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if(!DatabaseUtilities.archiveContainsDatabaseName(response))
			{
				return response;
			}
			JOptionPane.showMessageDialog(this, "Sorry.  This name is already taken.", "", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "File system error.", "", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger("log").log(Level.SEVERE, "Archive Data corrupted...", e);
			return null;
		}			
	}

	/**
	 * A non-empty, free optionalName is returned without any dialog. Otherwise the user gets
	 * exactly one prompt; a taken or empty reply yields null rather than a new prompt.
	 */
	private String promptForNameIfNotUnique(String optionalName)
	{
		try
		{
			String msg;
			if (optionalName != null && !optionalName.isEmpty())
			{
				boolean nameOK = !(DatabaseUtilities.archiveContainsDatabaseName(optionalName));
				if (nameOK)
				{
					return optionalName;
				}
				msg = "Database name '" + optionalName + "' already exists. Enter a new one: ";
			}
			else
			{
				msg = "Enter a name for the database: ";
			}
			String response = JOptionPane.showInputDialog(this, msg, "", JOptionPane.QUESTION_MESSAGE);
			if (response == null)
			{
				return null;
			}
			if (response.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Sorry.  Empty names are not allowed.", "",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if(!DatabaseUtilities.archiveContainsDatabaseName(response))
			{
				return response;
			}
			JOptionPane.showMessageDialog(this, "Sorry.  This name is already taken.", "", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "File system error.", "", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger("log").log(Level.SEVERE, "Archive Data corrupted...", e);
			return null;
		}			
	}

	private void runTask(DatabaseTask task)
	{
		runTask(task, false);
	}
	
	private void runTask(DatabaseTask task, boolean requireRestart)
	{
		// Blocks behind a modal progress display until the task ends, so the steps below see its
		// result.
		task.runTaskWithModalProgressDisplay();
		try
		{
			if(!requireRestart)
			{
				dbTable.updateModel(DatabaseUtilities.getArchivedDatabaseProperties(true));
				// Reapplies the last measured size, since reloading the model discards the active
				// length.
				dbTable.getCoreModel().setActiveLength(dbSize);
			}
		}
		catch (IOException e)
		{
			Logger.getLogger("log").log(Level.SEVERE, "Archive Data corrupted...", e);
			JOptionPane.showMessageDialog(this, "A serious error occurred.  Please contact program author.");
			e.printStackTrace();
		}
		finally
		{
			// On the restart path the frame is disposed and the process exits with status 0,
			// whether or not the task succeeded; the controls are never re-enabled there.
			if(requireRestart)
			{
				if(task.wasSuccessful())
				{
					JOptionPane.showMessageDialog(this, "MochiView will now close.  Restart the application to use the activated database.", "",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this, "A serious error occurred.  Please contact the program author for assistance.", "",
							JOptionPane.ERROR_MESSAGE);	
				}
				GUIController.getInstance().getFrame().dispose();
				System.exit(0);
			}
			else
			{
				relaxLockdown();
			}
		}
	}
	
	private void initTooltips()
	{
		createButton.setToolTipText("Create a new database.");
		importButton.setToolTipText("<html>Import a database (i.e. an archive created using the <i>Export</i> button).");
		// HTML tooltips ignore plain newlines, so long text is wrapped at 100 characters with
		// <br>.
		exportButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Export (backup) the selected database as " + 
			"a compressed archive.  The database can be reimported using the <i>Import</i> button" , 100, "<br>"));
		activateButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Set an archived database as the active database.  This takes a little while and " +
				"requires a restart because the current database must be archived and the chosen database must be extracted.", 100, "<br>"));
		deleteButton.setToolTipText("Delete the selected archived database (the active database cannot be deleted).");
		renameButton.setToolTipText("Update the name of the selected database.");
	}

	
	private void initLayout()
	{
		JPanel leftPanel = new JPanel();
		
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
		leftPanel.setBackground(Color.LIGHT_GRAY);
		// Eight rows, with blank labels as spacers, split the buttons into three groups; the glue
		// above and below centres the grid vertically.
		JPanel buttonGrid1 = new JPanel(new GridLayout(8, 1));
		buttonGrid1.setOpaque(false);
		buttonGrid1.add(createButton);
		buttonGrid1.add(importButton);
		buttonGrid1.add(new JLabel());
		buttonGrid1.add(exportButton);
		buttonGrid1.add(activateButton);
		buttonGrid1.add(deleteButton);
		buttonGrid1.add(new JLabel());
		buttonGrid1.add(renameButton);
		leftPanel.add(Box.createVerticalGlue());
		leftPanel.add(buttonGrid1);
		leftPanel.add(Box.createVerticalGlue());
		
		JScrollPane tableScroll = new JScrollPane(dbTable);

		add(leftPanel, BorderLayout.WEST);
		add(tableScroll, BorderLayout.CENTER);
	}
	
	private void initSettings()
	{
		// With no selection only Create and Import become enabled.
		updateButtons(null);
	}
	
	private void initButtons()
	{
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Cancel closes the enclosing frame instead of just hiding the panel.
				GuiUtilityMethods.closeFrame(DatabaseManagerMenu.this);
			}
		});
	}

	/** Updates relevant buttons based on current selection of table. */
	private void updateButtons()
	{
		updateButtons(dbTable.getCurrentSelection());
	}
	
	private void updateButtons(ArchiveData selectedAD)
	{
		// While locked down, selection events must not re-enable buttons. relaxLockdown re-enables
		// cancel before calling this, so the guard then passes.
		if(!cancelButton.isEnabled())
		{
			return;
		}
		createButton.setEnabled(true);
		importButton.setEnabled(true);
		exportButton.setEnabled(selectedAD != null);
		activateButton.setEnabled(selectedAD != null && !selectedAD.isActive());
		deleteButton.setEnabled(selectedAD != null && !selectedAD.isActive());
		renameButton.setEnabled(selectedAD != null);
	}
	
	private void lockDownEverything()
	{
		cancelButton.setEnabled(false);
		createButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		activateButton.setEnabled(false);
		deleteButton.setEnabled(false);
		renameButton.setEnabled(false);
		// The table is disabled as well, so the selection cannot change while an operation is in
		// progress.
		dbTable.setEnabled(false);
	}
	
	private void relaxLockdown()
	{
		dbTable.setEnabled(true);
		cancelButton.setEnabled(true);
		updateButtons();
	}

	@Override
	public void newSelection(ArchiveData ad)
	{
		updateButtons(ad);
	}
}
