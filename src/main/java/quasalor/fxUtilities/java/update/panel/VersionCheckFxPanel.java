package quasalor.fxUtilities.java.update.panel;

import java.io.IOException;
import java.util.Calendar;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import quasalor.utilities.Version;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;
import quasalor.utilities.update.VersionCheckDownloadHandler;
import quasalor.utilities.update.VersionCheckInfo;
import quasalor.utilities.update.VersionCheckOnline;
import quasalor.utilities.update.VersionCheckOnlineHandler;

public class VersionCheckFxPanel extends Pane {
	
	@FXML Button updateButton;
	@FXML Button checkNowButton;
	@FXML Button postponeButton;
	
	@FXML Label currentVersionLabel;
	@FXML Label updateVersionLabel;
	
	@FXML CheckBox autoUpdateCheckBox;
	@FXML ComboBox<String> postponeComboBox;
	
	@FXML HBox buttonsHBox;
	
	
	private boolean updateStarted = false;
	private HBox downloadProgessBarHBox;
	private ProgressBar downloadProgressBar;
	private VersionCheckOnlineHandler versionCheckOnlineHandler;

	private static final long REMINDER_OFFSET_DAY = 1000L * 60L * 60L * 24L;
	private static final long REMINDER_OFFSET_WEEK = REMINDER_OFFSET_DAY * 7L;
	private static final long REMINDER_OFFSET_MONTH = REMINDER_OFFSET_DAY* 7L * 4L;
	/**
	 * Indexed by the combo box position, so this order must match the items below. "Next time" is
	 * -1 ms, a reminder that is already due; a day is 86,400,000 ms and a "month" is 28 days,
	 * 2,419,200,000 ms.
	 */
	private static final long[] REMINDER_OFFSETS = {
			-1L, REMINDER_OFFSET_DAY, REMINDER_OFFSET_WEEK, REMINDER_OFFSET_MONTH
	};
	
	private int appVersion; 
	/**
	 * Volatile because it is read from the download thread.
	 */
	private volatile boolean isCancelled;
	private boolean isSnapshot;	
	private DownloadHandler dloadHandler;
	
	public VersionCheckFxPanel(VersionCheckOnlineHandler checkHandler)
	{
		super();
	
		this.versionCheckOnlineHandler = checkHandler;
		// The shared VersionCheckOnline instance must exist before the getInstance() calls below.
		VersionCheckOnline.createInstance(checkHandler);
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/VersionCheckFxPanel.fxml"));
			loader.setRoot(this);
			loader.setController(this);
			loader.load();
		
			appVersion = checkHandler.getVersion();
			currentVersionLabel.setText(Version.convertVersionToString(appVersion, false));
			
			updateButton.setOnAction(e -> handleUpdateButtonClick());
			checkNowButton.setOnAction(e ->{
				try {
					VersionCheckOnline.getInstance().check();
				}catch (IOException ee) {
					LwLogger.logException(ee);
				}
				});
			updateButton.setDisable(true);
			postponeButton.setDisable(true);
			updateVersionLabel.setText(null);
			autoUpdateCheckBox.setOnAction(e -> actionAuto());
			autoUpdateCheckBox.setSelected(VersionCheckOnline.getInstance().isAutoCheck());
			ObservableList<String> comboBoxElements =
				    FXCollections.observableArrayList(
				    		"Next time",
				    		"1 day",
				    		"1 week",
				    		"1 month"
				    );
			postponeComboBox.setItems(comboBoxElements);
			postponeComboBox.setValue("Next time");			
			postponeButton.setOnAction(e -> handlePostPoneButtonClick());
			
			isSnapshot = VersionCheckOnline.isSnapshot();
			
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}
	
	/**
	 * Function that returns true if update was started with update button
	 * Can be used to exit application manually.
	 */
	public boolean isUpdateStarted() {
		return updateStarted;
	}
	
	public void handleUpdateButtonClick() {
		updateStarted = true;
		
		showProgressBar();
		// The download runs off the FX thread so the UI can keep updating the progress bar. The
		// process exits once update() returns normally; after an exception the panel stays open
		// showing the progress bar.
		new Thread(() -> {
			try {
				VersionCheckOnline.getInstance().update(dloadHandler);
				System.exit(0);
			}catch (IOException | InterruptedException | quasalor.utilities.Process.ProcessErrorException e ) {
				LwLogger.logException(e);
			}}
			, "VersionCheckPanel download thread"
		).start();	
	}

	
	/**
	 * Adding Action Event handler to button update.
	 */
	public void addUpdateBtnAction(EventHandler<ActionEvent> eventHandler) {
		// Replaces the built-in handler, so the progress bar and download thread then start only
		// if the new handler starts them.
		updateButton.setOnAction(eventHandler);
	}

	private void handlePostPoneButtonClick() {
		
		// The constructor preselects "Next time", so the index is 0 unless the user changes it; an
		// index of -1 would fall outside REMINDER_OFFSETS.
		int index = postponeComboBox.getSelectionModel().getSelectedIndex();
		long now = Calendar.getInstance().getTimeInMillis();
		long offset = REMINDER_OFFSETS[index];
		VersionCheckOnline.getInstance().setReminderDate(now + offset);
		((Stage)this.getScene().getWindow()).close();
	}
	
	public void updatePanel(VersionCheckInfo info) {
		/* prepare download handler */
		dloadHandler = null;
		
		int uVersion = Version.convertStringToVersion(info.getVersion(), false);
		if (uVersion <= appVersion) {
			/* application is up to date - just disable buttons */
			updateButton.setDisable(true);
			postponeButton.setDisable(true);
		} else {
			/* if we have update available - allow to download only if we do not run a snapshot */
			if (!VersionCheckOnline.isSnapshot()) {
				updateButton.setDisable(false);
			} 
			postponeButton.setDisable(false);
			String downloadUrl = getDownloadUrl(info);
			String checksumUrl = getChecksumUrl(info);
			dloadHandler = new DownloadHandler(downloadUrl, checksumUrl,
				getDestinationPath(downloadUrl));
		}

		updateVersionLabel.setText(Version.convertVersionToString(uVersion, false));
	}

	/**
	 * Depending on applications version this function will return 
	 * download url for either the installer or updater, which 
	 * is based on the minimum version of the update info.
	 *
	 * @param info VersionCheckInfo
	 * @return Download url for installer or updater
	 */
	private String getDownloadUrl(VersionCheckInfo info) {
		/* if current app version is at least the minimum version - we get updater */
		if (appVersion >= Version.convertStringToVersion(info.getMinVersion(), true) ) {
			LwLogger.logSwDebug("VersionCheck online - updater selected", DebugDetails.MED);
			return info.getDownloadUpdaterUrl();
		} else {
			LwLogger.logSwDebug("VersionCheck online - installer selected", DebugDetails.MED);
			return info.getDownloadInstallerUrl();
		}
	}
	
	/**
	 * Depending on application version this function will return 
	 * url for either the installer or updater checksum, which 
	 * is based on the minimum version of the update info.
	 *
	 * @param info VersionCheckInfo
	 * @return Checksum url for installer or updater
	 */	
	private String getChecksumUrl(VersionCheckInfo info) {
		if (appVersion >= Version.convertStringToVersion(info.getMinVersion(), true) ) {
			return info.getChecksumUpdaterUrl();
		} else {
			return info.getChecksumInstallerUrl();
		}
	}

	/**
	 * Will return destination path accordingly to operating system temp dir 
	 *
	 * @param downloadUrl Download url 
	 * @return return os temp directory plus downloaded fname
	 */	
	private String getDestinationPath(String downloadUrl) {
		/* for now we will use simply temp dir */
		int index = downloadUrl.lastIndexOf('/');
		// Example: ".../files/setup.exe" gives tmpdir + "/setup.exe". A URL with no '/' uses the
		// whole string as the file name.
		String fname = downloadUrl.substring(index+1);
		return System.getProperty("java.io.tmpdir") + "/" + fname;
	}
	
	
	private void showProgressBar() {
		// Create a horizontal box used to place the progress bar into the dialog UI
		downloadProgessBarHBox = new HBox();
		downloadProgessBarHBox.setAlignment(Pos.TOP_CENTER);
		// Pane does not lay out its children, so the box is placed by absolute coordinates; it
		// takes the place of buttonsHBox, which is removed.
		downloadProgessBarHBox.setLayoutX(17);
		downloadProgessBarHBox.setLayoutY(264);
		downloadProgressBar = new ProgressBar();
		downloadProgressBar.setPrefWidth(425);

		downloadProgessBarHBox.getChildren().add(downloadProgressBar);
		this.getChildren().remove(buttonsHBox);
		this.getChildren().add(downloadProgessBarHBox);
	}
	
	private void actionAuto() {
		 VersionCheckOnline.getInstance().setAutoCheck(autoUpdateCheckBox.isSelected());
	}
	
	public boolean isApplicationSnapshot() {
		return isSnapshot;
	}
	
	private class DownloadHandler extends VersionCheckDownloadHandler {
		public DownloadHandler(String downloadUrl, String checksumUrl, String dstPath) {
			super(downloadUrl, checksumUrl, dstPath);		
		}


		@Override
		public void downloadStarted(String src, String dst, long total) {
			
	        // Download callbacks come from the download thread, so UI changes go through
	        // Platform.runLater.
	        javafx.application.Platform.runLater(() -> {
	        	autoUpdateCheckBox.setDisable(true);
				postponeComboBox.setDisable(true);	        
	        });
		}
		
		@Override
		public void downloadProgress(long completed, long increment, long total) {		
			javafx.application.Platform.runLater(() -> {
				// The float cast avoids long division, which would stay 0 until the end; 512 of
				// 2048 bytes gives 0.25.
				downloadProgressBar.setProgress((float)completed / total);
	        });
		}
		
		@Override
		public void downloadFinished(boolean success) {
			if (success) {
				Platform.exit();
			}
		}
		
		@Override
		public boolean isDownloadCancelled() {
			return isCancelled;
		}
		
	}

}
