package quasalor.utilities.filechooser;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import quasalor.utilities.SwingFXUtilities;
import quasalor.utilities.logger.LwLogger;

/**
 * A dialog for showing file open / save dialogs.<br>
 * The JavaFX dialog is shown on the JavaFX application thread, so the calling
 * thread waits here until the dialog is closed.
 *
 */
public class FileChooser {
	// the title of the dialog
	private String title = null;
	// the initial directory
	private String initialDir = null;
	// the default file name
	private String defaultName = null;

	// whether multiselect is enabled
	private boolean isMultiSelect = false;

	// the array of file filters
	private ArrayList<FileExtensionFilter> filters;

	// the list of selected files from the previous selection
	private String[] selection = new String[0];

	// the owner frame, used for looking up its window handle
	@SuppressWarnings("unused")
	private Frame owner;

	static {
		// Runs once when the class is loaded, so it always precedes the first Platform.runLater
		// call made by the dialog methods.
		SwingFXUtilities.initialize();
	}

	/**
	 * Constructor.
	 */
	public FileChooser() {
		// A new chooser starts with the "All files" filter; clearFileExtensionFilters or
		// setFileExtensionFilter removes it like any other entry.
		filters = new ArrayList<FileExtensionFilter>();
		filters.add(FileExtensionFilter.createDefaultFilter());
	}

	/**
	 * Returns the title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 *            the title
	 */
	public void setTitle(String title) {
		// A null title is ignored and the previous title stays, so once set the title cannot be
		// reset to null.
		if (title != null) {
			this.title = title;
		}
	}

	/**
	 * Returns the initial directory.
	 * 
	 * @return the initial directory
	 */
	public String getInitialDir() {
		return initialDir;
	}

	/**
	 * Sets the initial directory.
	 * 
	 * @param initialDir
	 *            the initial directory
	 */
	public void setInitialDir(String initialDir) {
		// A null or non-existent path clears the setting, and the dialog then opens at the
		// platform default location. An existing relative path such as "docs" is stored resolved
		// against the working directory.
		if (initialDir != null && new File(initialDir).exists()) {
			this.initialDir = new File(initialDir).getAbsolutePath();
		} else {
			this.initialDir = null;
		}
	}

	/**
	 * Returns the default / initial file name.
	 * 
	 * @return the default / initial file name
	 */
	public String getDefaultName() {
		return defaultName;
	}

	/**
	 * Sets the default / initial file name.
	 * 
	 * @param defaultName
	 *            the default / initial file name
	 */
	public void setDefaultName(String defaultName) {
		// A null name is ignored and the previous name stays, as with the title.
		if (defaultName != null) {
			this.defaultName = defaultName;
		}
	}

	/**
	 * Returns, whether multiple selection is enabled.
	 * 
	 * @return <code>true</code>, if multiple selection is enabled,
	 *         <code>false</code> otherwise
	 */
	public boolean isMultiSelect() {
		return isMultiSelect;
	}

	/**
	 * Enables or disables multiple selection.
	 * 
	 * @param isMultiSelect
	 *            multiple selection on / off
	 */
	public void setMultiSelect(boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;
	}

	/**
	 * Returns the selected files, an empty array, if no dialog has been shown
	 * yet, or <code>null</code>, if nothing was selected in the last dialog.
	 * 
	 * @return the selected files
	 */
	public String[] getSelection() {
		return selection;
	}

	/**
	 * Adds a file extension filter, if it is not already in the list of
	 * filters.
	 * 
	 * @param filter
	 *            the filter to be added
	 */
	public void addFileExtensionFilter(FileExtensionFilter filter) {
		// FileExtensionFilter declares no equals, so this compares references: two separate
		// instances with the same pattern and description are both added.
		if (!filters.contains(filter)) {
			filters.add(filter);
		}
	}

	/**
	 * Removes the given file extension filter.
	 * 
	 * @param filter
	 *            the filter to be removed
	 */
	public void removeFileExtensionFilter(FileExtensionFilter filter) {
		filters.remove(filter);
	}

	/**
	 * Removes all file extension filters.
	 */
	public void clearFileExtensionFilters() {
		filters.clear();
	}

	/**
	 * Sets the file extension filter.<br>
	 * All other filters will be removed before.
	 * 
	 * @param filter
	 *            the file extension filter, which should be the new (and only)
	 *            one
	 */
	public void setFileExtensionFilter(FileExtensionFilter filter) {
		// Afterwards the list holds exactly this one filter; the default filter is removed as
		// well.
		filters.clear();
		filters.add(filter);
	}

	/**
	 * Collects the extension filters from the internal FileExtensionFilter List
	 * and creates a List of ExtensionFilter elements.
	 * 
	 * @return the collected extension filters
	 */
	private List<ExtensionFilter> collectExtensionFilters() {
		// Keeps the order of addition, so the first added filter is listed first in the dialog.
		ArrayList<ExtensionFilter> extensionFilters = new ArrayList<ExtensionFilter>();
		for (FileExtensionFilter fileExtensionFilter : filters) {
			extensionFilters.add(fileExtensionFilter.getExtensionFilter());
		}
		return extensionFilters;
	}

	/**
	 * Disables an owner frame.
	 * 
	 * @param owner
	 *            the frame to be disabled
	 */
	private void disableOwnerFrame(Frame owner) {
		// The JavaFX dialogs are shown without an owner window, so the Swing owner is blocked by
		// hand for as long as the dialog is open. enableOwnerFrame reverts all three settings.
		owner.setEnabled(false);
		owner.setFocusable(false);
		owner.setFocusableWindowState(false);
	}

	/**
	 * Enables an owner frame.
	 * 
	 * @param owner
	 *            the frame to be enabled
	 */
	private void enableOwnerFrame(Frame owner) {
		owner.setEnabled(true);
		owner.setFocusable(true);
		owner.setFocusableWindowState(true);
		if (!owner.isFocused()) {
			owner.requestFocus();
		}
	}

	/**
	 * Creates a JavaFX FileChooser object with the properties set and added
	 * filters.
	 * 
	 * @return the created FileChooser object
	 */
	private javafx.stage.FileChooser initFxFileChooser() {
		javafx.stage.FileChooser fxFileChooser = new javafx.stage.FileChooser();
		fxFileChooser.setTitle(title);
		if (initialDir != null) {
			fxFileChooser.setInitialDirectory(new File(initialDir));
		}
		// The dialog's filters mirror the list exactly; an empty list gives the dialog no filter
		// choice.
		fxFileChooser.getExtensionFilters().clear();
		fxFileChooser.getExtensionFilters().addAll(collectExtensionFilters());
		// Null when setDefaultName was never called with a value.
		fxFileChooser.setInitialFileName(defaultName);

		return fxFileChooser;
	}

	/**
	 * Creates a JavaFX DirectoryChooser object with the properties set.
	 * 
	 * @return the created DirectoryChooser object
	 */
	private DirectoryChooser initDirectoryChooser() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(title);
		if (initialDir != null) {
			directoryChooser.setInitialDirectory(new File(initialDir));
		}

		return directoryChooser;
	}

	/**
	 * Fills the selection array for a single selection. In case of null as
	 * parameter, it sets the selection to null.
	 * 
	 * @param selectedFile
	 *            the single selected file
	 */
	private void fillSelectionArray(File selectedFile) {
		// A null file means the dialog was cancelled. Afterwards getSelection returns null, unlike
		// the empty array it returns before any dialog.
		if (selectedFile != null) {
			selection = new String[1];
			selection[0] = selectedFile.getAbsolutePath();
		} else {
			selection = null;
		}
	}

	/**
	 * Fills the selection array for a multiple selection. In case of null as
	 * parameter, it sets the selection to null.
	 * 
	 * @param selectedFiles
	 *            the selected files
	 */
	private void fillSelectionArray(List<File> selectedFiles) {
		if (selectedFiles != null) {
			// One absolute path per chosen file, in the order the dialog returned them.
			selection = new String[selectedFiles.size()];
			for (int i = 0; i < selectedFiles.size(); i++) {
				selection[i] = selectedFiles.get(i).getAbsolutePath();
			}
		} else {
			selection = null;
		}
	}

	/**
	 * Shows the file open dialog and wait for the selection of the user.
	 * 
	 * @param owner
	 *            the owner frame of the dialog
	 * @return <code>true</code>, if files have been selected, <code>false</code> otherwise
	 */
	public boolean showOpenDialog(final Frame owner) {
		// Cleared first, so a dialog that throws leaves null and the method returns false.
		selection = null;
		final Object sync = new Object();
		
		final boolean[] done = new boolean[1];
		// The dialog has to be built and shown on the JavaFX application thread. The caller blocks
		// on sync below until the finally block notifies it.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					disableOwnerFrame(owner);
					javafx.stage.FileChooser fxFileChooser = initFxFileChooser();
					if (isMultiSelect) {
						List<File> selectedFiles = fxFileChooser.showOpenMultipleDialog(null);
						fillSelectionArray(selectedFiles);
					} else {
						File selectedFile = fxFileChooser.showOpenDialog(null);
						fillSelectionArray(selectedFile);
					}
				} catch (Exception e) {
					LwLogger.logException(e);
				} finally {
					// Runs even if the dialog threw, so the owner is always re-enabled and the
					// waiting caller always woken.
					enableOwnerFrame(owner);
					synchronized (sync) {
						done[0] = true;
						sync.notify();
					}
				}
			}
		});

		synchronized (sync) {
			try {
				// An interrupt ends the wait early; the method then returns whatever selection
				// holds at that moment.
				while (!done[0]) {
					sync.wait();
				}
			} catch (InterruptedException e) {
				// no action required
			}
		}

		// True only if fillSelectionArray stored a non-null array.
		return selection != null;
	}

	/**
	 * Shows the file save dialog and wait for the selection of the user.
	 * 
	 * @param owner
	 *            the owner frame of the dialog
	 * @return <code>true</code>, if a file has been selected, <code>false</code> otherwise
	 */
	public boolean showSaveDialog(final Frame owner) {
		// Cleared first, so a failed or cancelled dialog returns false.
		selection = null;
		final Object sync = new Object();
		final boolean[] done = new boolean[1];
		
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					disableOwnerFrame(owner);
					javafx.stage.FileChooser fxFileChooser = initFxFileChooser();
					File selectedFile = fxFileChooser.showSaveDialog(null);
					fillSelectionArray(selectedFile);
				} catch (Exception e) {
					LwLogger.logException(e);
				} finally {
					enableOwnerFrame(owner);
					synchronized (sync) {
						done[0] = true;
						sync.notify();
					}
				}
			}
		});

		synchronized (sync) {
			try {
				while (!done[0]) {
					sync.wait();
				}
			} catch (InterruptedException e) {
				// no action required
			}
		}

		return selection != null;
	}

	/**
	 * Shows the directory selection dialog and wait for the selection of the
	 * user.
	 * 
	 * @param owner
	 *            the owner frame of the dialog
	 * @return <code>true</code>, if a directory has been selected, <code>false</code> otherwise
	 */
	public boolean showDirectorySelectDialog(final Frame owner) {
		// Cleared first, so a failed or cancelled dialog returns false.
		selection = null;
		final Object sync = new Object();
		final boolean[] done = new boolean[1];
		
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					disableOwnerFrame(owner);
					DirectoryChooser fxDirectoryChooser = initDirectoryChooser();
					File selectedFile = fxDirectoryChooser.showDialog(null);
					fillSelectionArray(selectedFile);
				} catch (Exception e) {
					LwLogger.logException(e);
				} finally {
					enableOwnerFrame(owner);
					synchronized (sync) {
						done[0] = true;
						sync.notify();
					}
				}
			}
		});

		synchronized (sync) {
			try {
				while (!done[0]) {
					sync.wait();
				}
			} catch (InterruptedException e) {
				// no action required
			}
		}

		return selection != null;
	}

	/**
	 * Returns the window handle of the owner frame.
	 * 
	 * @return the window handle of the owner frame, or 0, if it is not available
	 */
	@SuppressWarnings("unused")
	private long getWindowHandle() {
		try {
			// Looks the Windows peer class up by name. On other platforms, or when the class or
			// method is missing, the exception path returns 0, as does a null owner or an owner
			// without a peer. The peer is read from Component's field, which needs java.desktop
			// opened to this code; otherwise the exception path returns 0 too.
			Method method = Class.forName("sun.awt.windows.WComponentPeer").getDeclaredMethod("getHWnd");
			java.lang.reflect.Field peer = java.awt.Component.class.getDeclaredField("peer");
			peer.setAccessible(true);
			if (owner == null || peer.get(owner) == null) {
				return 0;
			}
			return (long) method.invoke(peer.get(owner));
		} catch (Exception ex) {
			return 0;
		}
	}
}
