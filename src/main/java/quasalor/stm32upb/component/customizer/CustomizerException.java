/*
 * Signals a failed binary customization; the constructors that take a component add its class name
 * to the message.
 */
package quasalor.stm32upb.component.customizer;

import quasalor.stm32upb.component.CustomizerComponent;

public class CustomizerException extends Exception {

	public CustomizerException(String msg) {
		super(msg);
	}

	public CustomizerException(CustomizerComponent component) {
		super(component.getClass().getName() + " failed!");
	}

	public CustomizerException(CustomizerComponent component, String msg) {
		super(msg + " (" + component.getClass().getName() + ")");
	}
}
