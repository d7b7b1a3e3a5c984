/*
 * Loads a proxy settings form from FXML, with the panel acting as both the root node and the
 * controller, then fills it from the proxy that VersionCheckOnline currently holds. The radio
 * buttons enable the host and port fields only for the specified-proxy choice, and Cancel closes
 * the window that contains the panel. The caller supplies the OK action through addOkHandler and
 * reads the user's choice through isRadioSelected and the host and port getters. If loading fails
 * the exception is only logged, so the FXML fields stay null.
 */
package quasalor.fxUtilities.java.update.panel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import quasalor.utilities.logger.LwLogger;
import quasalor.utilities.update.VersionCheckOnline;

public class ProxySettingsFxPanel extends Pane {


	@FXML
	Button okButton;
	@FXML
	Button cancelButton;

	@FXML
	RadioButton noProxyRadioButton;
	@FXML
	RadioButton systemDefaultRadioButton;
	@FXML
	RadioButton useSpecifiedProxyRadioButton;
	@FXML
	TextField proxyHostTextField;
	@FXML
	TextField proxyPortTextField;

	/**
	 * Codes accepted by isRadioSelected.
	 */
	public static final int NO_PROXY = 1;
	public static final int DEFAULT_PROXY = 2;
	public static final int SPECIFIED_PROXY = 3;

	
	public ProxySettingsFxPanel() {		
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/ProxySettingsFxPanel.fxml"));
			loader.setRoot(this);
			loader.setController(this);
			// Fills the @FXML fields by matching fx:id names, so they can only be used after this
			// call.
			loader.load();
		
			setProxy(VersionCheckOnline.getInstance().getProxy());
			
			noProxyRadioButton.setOnAction(e -> handleRadioButtonSelected(noProxyRadioButton));
			systemDefaultRadioButton.setOnAction(e -> handleRadioButtonSelected(systemDefaultRadioButton));
			useSpecifiedProxyRadioButton.setOnAction(e -> handleRadioButtonSelected(useSpecifiedProxyRadioButton));
			
			cancelButton.setOnAction(e -> handleCancelButtonClick());
			
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}
	

	/**
	 * Any button other than the specified-proxy one disables both text fields.
	 */
	private void handleRadioButtonSelected(RadioButton rb) {
		if (rb.equals(useSpecifiedProxyRadioButton)) {
			proxyHostTextField.setDisable(false);
			proxyPortTextField.setDisable(false);
		}
		else {
			proxyHostTextField.setDisable(true);
			proxyPortTextField.setDisable(true);
		}			
	}


	
	/**
	 * A null proxy leaves the selection and the fields as the FXML loaded them.
	 */
	public void setProxy(Proxy proxy) {
		
		if (proxy == null)
			return;
		
		if (proxy.equals(Proxy.NO_PROXY)) {
			noProxyRadioButton.setSelected(true);
		}
		else {
			// Any proxy that is not NO_PROXY is shown as a specified proxy with its host and port.
			useSpecifiedProxyRadioButton.setSelected(true);
			String host;
			String value = (((InetSocketAddress)proxy.address()).toString());
			int index = value.lastIndexOf('/');
			if (index == 0) {
				host = (((InetSocketAddress)proxy.address()).getAddress().getHostAddress());
			}
			else {
				host = value.substring(0, index);
			}
			String port = Integer.toString(((InetSocketAddress)proxy.address()).getPort());		
			proxyHostTextField.setText(host);
			proxyPortTextField.setText(port);
		}
	}
	
	/**
	 * Closes whichever stage hosts this panel, so the panel must already be in a showing scene.
	 */
	public void close() {
		((Stage)this.getScene().getWindow()).close();
	}
	
	public boolean isHostEmpty() {
		return proxyHostTextField.getText().isEmpty();
	}
	
	public boolean isPortEmpty() {
		return proxyPortTextField.getText().isEmpty();
	}
	
	public String getHost() {
		return proxyHostTextField.getText();		
	}

	public String getPort() {
		return proxyPortTextField.getText();		
	}
	
	public boolean isRadioSelected(int radioBtn) {
		switch (radioBtn) {
			case ProxySettingsFxPanel.NO_PROXY:
				return noProxyRadioButton.isSelected();
			case ProxySettingsFxPanel.DEFAULT_PROXY:
				return systemDefaultRadioButton.isSelected();
			case ProxySettingsFxPanel.SPECIFIED_PROXY:
				return useSpecifiedProxyRadioButton.isSelected();
			// An unknown code is logged and reported as not selected.
			default:
				LwLogger.logError("No such proxy radio button.");
				return false;
		}
	}
	
	private void handleCancelButtonClick() {
		this.close();
	}
	
	/**
	 * Adding eventHandler to OK button. 
	 */
	public void addOkHandler(EventHandler<ActionEvent> e)
	{
		okButton.setOnAction(e);		
	}
}
