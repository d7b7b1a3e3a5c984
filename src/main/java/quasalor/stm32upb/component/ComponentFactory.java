package quasalor.stm32upb.component;

import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.composite.ecp2.ECP2;
import quasalor.stm32upb.component.composite.machxo2.MachXO2;
import quasalor.stm32upb.component.composite.stm32f2.STM32F2;
import quasalor.stm32upb.component.composite.uidcreator.UIDCreator;
import quasalor.stm32upb.component.composite.xc9500.XC9500;
import quasalor.stm32upb.component.customizer.binary.BinaryCustomizer;
import quasalor.stm32upb.component.gpio.GPIO;
import quasalor.stm32upb.component.i2ceeprom.I2CEEPROM;
import quasalor.stm32upb.component.intflash.INTFlash;
import quasalor.stm32upb.component.max7314.MAX7314;
import quasalor.stm32upb.component.pca9552.PCA9552;
import quasalor.stm32upb.component.pca9673.PCA9673;
import quasalor.stm32upb.component.spiflash.SPIFlash;
import quasalor.stm32upb.component.tftp.TFTPComponent;
import quasalor.stm32upb.device.DeviceManager;

/**
 * This class creates new instance of component based on 
 * information in component alias. Component to be created is selected by proving it's alias in ComponentFactory argument.
 * After getting component from factory the component is configured with constructed configuration node.
 *
 */
public class ComponentFactory 
{	
	/**
	 * Per-type counters give successive instances of the same component a distinct index. They
	 * belong to this factory, so separate factories count independently.
	 */
	private int gpio_number = 0;
	private int pca9552_number = 0;
	private int pca9673_number = 0;
	private int max7314_number = 0;
	
	/**
	 * Creates instance of configurable component selected with the alias of the node.
	 * @param node Configuration node holding the name of component in composite file.
	 * @return Component instance, or null for an unknown alias.
	 */
	public ConfigurableComponent createComponent(DeviceManager manager, FirmwarePackageNode node)
	{
	   ConfigurableComponent component = null;	
	   
	   if(node.getAlias().equalsIgnoreCase("tftp"))
	   {
		   component = new TFTPComponent(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("intflash"))
	   {
		   component = new INTFlash(manager,4);
	   }
	   else if(node.getAlias().equalsIgnoreCase("i2ceeprom"))
	   {
		   component = new I2CEEPROM(manager,1);	   
	   }
	   else if(node.getAlias().equalsIgnoreCase("spiflash"))
	   {
		   component = new SPIFlash(manager,0);
	   }
	   else if(node.getAlias().equalsIgnoreCase("ecp2"))
	   {
		   component = new ECP2(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("stm32f2"))
	   {
		   component = new STM32F2(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("machxo2"))
	   {
		   component = new MachXO2(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("uidcreator"))
	   {
		   component = new UIDCreator(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("xc9500"))
	   {
		   component = new XC9500(manager);
	   }
	   else if(node.getAlias().equalsIgnoreCase("pca9552"))
	   {
		   // The first PCA9552 gets 1, the next 2; PCA9673 also starts at 1, while MAX7314 starts
		   // at 0.
		   component = new PCA9552(manager,1+pca9552_number++);
	   }
	   else if(node.getAlias().equalsIgnoreCase("pca9673"))
	   {
		   component = new PCA9673(manager,1+pca9673_number++);
	   }
	   else if(node.getAlias().equalsIgnoreCase("max7314"))
	   {
		   component = new MAX7314(manager,max7314_number++);
	   }
	   else if(node.getAlias().equalsIgnoreCase("binarycustomizer"))
	   {
		   component = new BinaryCustomizer();
	   }
	   else 
	   {
		   if(node.getAlias().equalsIgnoreCase("gpio"))
		   {
			   // GPIO indices start at 16: the first gets 16, the second 17.
			   component = new GPIO(manager,16+gpio_number++);
		   }
		   else
		   {
			   // Any alias not matched above ends here and returns null, keeping only the low four
			   // bits of the GPIO counter, e.g. 18 becomes 2 and -1 becomes 15.
			   gpio_number = gpio_number&0x0000000f;
		   }
	   }
	   
	   return component;
	}
	/**
	 * Release the component. Method decrements the instance counter
	 * of the component type.
	 * @param configurable_component
	 */
	public void releaseComponent(ConfigurableComponent configurable_component)
	{
		// Only counted types are decremented. Releasing does not free the index of that instance;
		// it only lowers the next index handed out.
		if(configurable_component instanceof GPIO)
		{
			gpio_number--;
		}
		else if(configurable_component instanceof PCA9552)
		{
			pca9552_number--;
		}
		else if(configurable_component instanceof PCA9673)
		{
			pca9673_number--;
		}
		else if(configurable_component instanceof MAX7314)
		{
			max7314_number--;
		}
	}
}
