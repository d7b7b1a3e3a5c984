/*
 * Drives a microcontroller's serial bootloader over a serial port to connect to it, read, write,
 * verify, erase and start code. connect must succeed first: it opens the port, repeats the sync
 * byte until an ACK arrives, then records the supported command codes, the bootloader version and
 * the product ID. While not connected, every public operation except close, the getters and
 * setListener returns null or false. Each operation picks its addresses from the product ID and
 * then goes through readBlock or writeBlock, which frame each request with sendCmd and sendData.
 * Progress goes to an optional TransferEventListener, and failures reach it through errorOccured.
 */
package quasalor.stm32upb.dfu.uart;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;

import quasalor.stm32upb.dfu.DFUInterface;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * UART DFU protocol implementation.
 */
public class UARTDFU extends DFUInterface {

    /**
     * Command codes that sendCmd sends as the byte followed by its complement; CMD_ENTERDFU is the
     * exception and is written in connect as a single raw byte. errorOccured maps each of these
     * codes to its failure message.
     */
    private static final int CMD_ENTERDFU = 0x7f;
    private static final int CMD_GET = 0x00;
    private static final int CMD_GETID = 0x02;
    private static final int CMD_READ = 0x11;
    private static final int CMD_GO = 0x21;
    private static final int CMD_WRITE = 0x31;
    private static final int CMD_ERASE = 0x43;
    private static final int CMD_EXT_ERASE = 0x44;
    
    /**
     * sendCmd, sendData and writeBlock accept only ANS_ACK as success, while the final checks in
     * connect reject only an explicit ANS_NACK.
     */
    private static final int ANS_ACK = 0x79;
    private static final int ANS_NACK = 0x1f;
    
    /**
     * port stays null until connect opens it; connected becomes true only at the very end of a
     * successful connect, and close clears it.
     */
    private SerialPort port;
    private boolean connected;
    private String portname;
    private int baudrate;
    
    /**
     * supportedCmd stays null until the GET reply is read, and while it is null sendCmd skips its
     * support check, which lets connect issue GET before the list is known.
     */
    private int version;
    private int productID;
    private byte[] supportedCmd;

    /**
     * May be null; every notification checks for that first.
     */
    private TransferEventListener listener;
    
    /**
     * Only stores settings; the port is not opened until connect.
     */
    public UARTDFU(String portname, int baudrate, TransferEventListener listener) {
        this.portname = portname;
        this.baudrate = baudrate;
        this.listener = listener;
        connected = false;
        supportedCmd = null;
    }

    public void setListener(TransferEventListener listener) {
        this.listener = listener;
    }
    
    public String getPort() {
        return portname;
    }
    
    public int getBaudrate() {
        return baudrate;
    }
    
    @Override
    public String toString() {
        return String.format("PORT=%s BAUDRATE=%d", getPort(), getBaudrate());
    }
    
    /**
     * Returns true at once if already connected. Failures to open or configure the port are
     * thrown, while later protocol or I/O failures are reported through errorOccured and give
     * false.
     */
    public boolean connect() throws UnsupportedCommOperationException, PortInUseException, NoSuchPortException {
        CommPortIdentifier ci;
        int recv;
        int count;
        
        if(connected) {
            return true;
        }
        
        ci = CommPortIdentifier.getPortIdentifier(portname);
        // Waits up to 1000 ms for the port to be free, then uses 8 data bits, 1 stop bit and even
        // parity.
        port = (SerialPort)ci.open(portname, 1000);
        port.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
        
        /* try 20 times to enter DFU mode */
        count = 20;
        while(count > 0) {
            try {
                /* send enter DFU command */
                port.getOutputStream().write(CMD_ENTERDFU);
                
                /* try to read ACK response, it might get in several parts */
                int i = 5; // 5x100 ms
                // Each attempt polls for a reply: only polls that find nothing available sleep 100
                // ms and count down i, so an attempt with no input ends after about 500 ms. recv
                // starts as NACK so that a silent attempt counts as a failure.
                recv = ANS_NACK;
                do {
                    if(port.getInputStream().available() > 0) {
                        // One burst reads at most 21 bytes, and only the last byte read stays in
                        // recv, so an ACK followed by other bytes in the same burst does not end
                        // the loop.
                        int j = 21;
                        while(port.getInputStream().available() > 0) {
                            recv = port.getInputStream().read();
                            j--;
                            if(j == 0) {
                               break; 
                            }
                        }
                    } else {
                        try { Thread.sleep(100); i--; } catch(InterruptedException ex) {}
                    }
                } while((recv != ANS_ACK) && (i > 0));
                
                /* break if received ACK */
                if(recv == ANS_ACK) {
                    break;
                }
            } catch(IOException ex) {
                errorOccured(CMD_ENTERDFU, "UART I/O error.");
                return false;
            }
            count--;
        }
            
        // The break on ACK skips the decrement, leaving count at 1 or more, so count reaches 0
        // only when all 20 attempts failed.
        if(count == 0) {
            errorOccured(CMD_ENTERDFU, "No more retries.");
            return false;
        }
        
        /* No error occured so far. Retrieve supported commands from GET command. Send GET command */
        /* retry once if the first GET command fails */
        if(!sendCmd(CMD_GET)) {
            if(!sendCmd(CMD_GET)) {
                return false;
            }
        }
        
        // The GET reply is read as a count byte, then the version byte, then that many command
        // codes, then a final byte.
        try {
            /* read out N (count of supported commands), Bootloader version and supported command codes */
            count = port.getInputStream().read();
            // The first byte is used directly as the number of command codes to read.
            supportedCmd = new byte[count];
            // The byte cast sign-extends values of 0x80 and above; getFormattedVersion masks the
            // nibbles, so its output is unaffected.
            version = (byte)port.getInputStream().read();
            for(int i = 0; i < count; i++) {
                supportedCmd[i] = (byte)port.getInputStream().read();
            }
            
            /* read final ACK */
            count = port.getInputStream().read();
            // Only an explicit NACK fails here; any other final byte is accepted.
            if(count == ANS_NACK) {
                errorOccured(CMD_GET, null);
                return false;
            }
        } catch(IOException ex) {
            errorOccured(CMD_GET, "UART I/O error.");
            return false;
        }
        
        /* supported commands retrieved. Get ID of device */
        if(!sendCmd(CMD_GETID)) {
            return false;
        }
        
        // GETID is checked against the supportedCmd list filled just above, so a bootloader that
        // did not list it fails here.
        try {
            /* read N, must be 1 */
            count = port.getInputStream().read();
            if(count != 1) {
                errorOccured(CMD_GETID, null);
                return false;
            }
            
            /* read product ID, and final ACK */
            productID = 0xff & port.getInputStream().read();
            // The two ID bytes are combined most significant byte first: 0x04 then 0x19 gives
            // 0x0419, which matches PID_STM32F4XX.
            productID = (productID << 8) | (0xff & port.getInputStream().read());
            count = port.getInputStream().read();
            if(count == ANS_NACK) {
                errorOccured(CMD_GETID, null);
                return false;
            }
        } catch(IOException ex) {
            errorOccured(CMD_GETID, "UART I/O error.");
            return false;
        }
        
        /* all data retrieved successfully */
        connected =  true;
        
        // The listener hears of the connection only after every step has succeeded.
        if(listener != null) listener.transferStarted("Connection established with UART DFU.");

        return true;
    }
    
    /**
     * Returns the 256 bytes at UPB_BLINFO_ADDRESS, or null when not connected, when the product is
     * unknown or when the read fails.
     */
    public byte[] readBootloaderInfo() {
        if(!connected) {
            return null;
        }
        
        // Masking with 0x7ff keeps the low 11 bits of the product ID, so the upper bits do not
        // affect the match; the other switches on productID use the same mask.
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                return readBlock(UPB_BLINFO_ADDRESS, 256);
            case PID_STM32F4XX:
                
                return readBlock(UPB_BLINFO_ADDRESS, 256);
            default:
                return null;
        }    
    }
    
    /**
     * Same as readBootloaderInfo, but reads the 256 bytes at UPB_APPINFO_ADDRESS.
     */
    public byte[] readApplicationInfo() {
        if(!connected) {
            return null;
        }
        
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                return readBlock(UPB_APPINFO_ADDRESS, 256);
            case PID_STM32F4XX:
                
                return readBlock(UPB_APPINFO_ADDRESS, 256);
            default:
                return null;
        }    
    }
    
    /**
     * Reads back the full program area and compares only its first image.length bytes, so device
     * bytes past the end of the image are ignored. The result is false if the read fails or the
     * image is longer than what was read back.
     */
    @Override
    public boolean verifyBootloaderImage(byte[] image) {
        byte[] internal = readBootloaderImage();
        
        if((internal != null) && (internal.length >= image.length)) {
            for(int i = 0; i < image.length; i++) {
                if(internal[i] != image[i]) {
                    return false;
                }
            }
            return true;
        }
            
        return false;
    }
          
    /**
     * Returns UPB_PROGRAM_LENGTH bytes from UPB_PROGRAM_ADDRESS, or null if any block read fails,
     * in which case no completion event is sent.
     */
    @Override
    public byte[] readBootloaderImage() {
        if(!connected) {
            return null;
        }
        
        int startaddress, length;
                
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                startaddress = UPB_PROGRAM_ADDRESS;
                length = UPB_PROGRAM_LENGTH;
                break;
            case PID_STM32F4XX:
                
                startaddress = UPB_PROGRAM_ADDRESS;
                length = UPB_PROGRAM_LENGTH;
                break;
            default:
                return null;
        }

        // With 32 * 1024 bytes read 256 at a time, this makes 128 readBlock calls. A shorter final
        // block would occur only if the length were not a multiple of 256.
        byte[] data = new byte[length];
        byte[] temp;
        int pointer = 0;

        // pointer always advances by 256 even after a shorter final block, which still ends the
        // loop.
        while(pointer < length) {
            // read 256 bytes from target
            if((length - pointer) > 256) {
                temp = readBlock(startaddress + pointer, 256);
            } else {
                temp = readBlock(startaddress + pointer, length-pointer);
            }
            
            if(temp == null) {
                return null;
            }
            
            // append to data array
            System.arraycopy(temp, 0, data, pointer, temp.length);
            
            // increase pointer
            pointer += 256;
            
            // Reports the running byte count after each block: 256, 512 and so on up to 32768.
            if(listener != null) listener.transferEvent(pointer, length, "byte");
        }
        
        if(listener != null) listener.transferCompleted(length, "byte");
        
        return data;
    }
    
    /**
     * Writes UPB_PROGRAM_LENGTH bytes at UPB_PROGRAM_ADDRESS in blocks of up to 256 bytes. image
     * must hold at least that many bytes, since each block reads image from offset pointer. The
     * method stops at the first failed block, and blocks written before it stay written.
     */
    @Override
    public boolean writeBootLoaderImage(byte[] image) {
        if(!connected) {
            return false;
        }

        int startaddress, length;
                
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                startaddress = UPB_PROGRAM_ADDRESS;
                length = UPB_PROGRAM_LENGTH;
                break;
            case PID_STM32F4XX:
                
                
                startaddress = UPB_PROGRAM_ADDRESS;
                length = UPB_PROGRAM_LENGTH;

                break;
            default:
                return false;
        }
        
        int pointer = 0;

        // Each block goes to the flash address at the same offset as its position in image, so
        // image byte 0 lands at startaddress.
        while(pointer < length) {
            // send bytes to target, at most 256 per block
            if((length - pointer) > 256) {
                if(!writeBlock(startaddress + pointer, image, pointer, 256)) {
                    return false;
                }
            } else {
                if(!writeBlock(startaddress + pointer, image, pointer, length-pointer)) {
                    return false;
                }
            }
                
            // increase pointer
            pointer += 256;
            
            // Progress is measured against image.length, while the completion event reports the
            // fixed program length.
            if(listener != null) listener.transferEvent(pointer, image.length, "byte");
        }
        
        if(listener != null) listener.transferCompleted(length, "byte");
        
        return true;
    }
    
    /**
     * zeroboot selects UPB_ZEROBOOT_ADDRESS, and otherwise UPB_PROGRAM_ADDRESS is used; both known
     * products use the same addresses.
     */
    @Override
    public boolean runBootloader(boolean zeroboot) {
        if(!connected) {
            return false;
        }

        int startaddress;
         
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                // Both branches below send GO with the address as four bytes, most significant
                // first.
                if(zeroboot) {
                    startaddress = UPB_ZEROBOOT_ADDRESS;
                }
                else {
                    startaddress = UPB_PROGRAM_ADDRESS;
                }
                break;
            case PID_STM32F4XX:
                
                if(zeroboot) {
                    startaddress = UPB_ZEROBOOT_ADDRESS;
                }
                else {
                    startaddress = UPB_PROGRAM_ADDRESS;
                }
                break;

            default:
                return false;
        }
        
        /* Send GO command to start bootloader executing at the given address */
        if(!sendCmd(CMD_GO)) {
            return false;
        }
        
        /* send args to bootloader */
        byte[] temp = new byte[] {
            (byte)(((startaddress & 0xff000000L) >> 24)),
            (byte)(((startaddress & 0xff0000L) >> 16)),
            (byte)(((startaddress & 0xff00L) >> 8)),
            (byte)(((startaddress & 0xffL)))
        };
         
        // sendData appends the XOR of the four bytes, so 0x08007E00 goes out as 08 00 7E 00
        // followed by the checksum 76.
        if(!sendData(temp)) {
            errorOccured(CMD_GO, String.format("Can not start bootloader at address 0x%08X", startaddress));
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends GO with UPB_PROGRAM_ADDRESS, the same address that runBootloader(false) uses.
     */
    public boolean runApplication() {
        if(!connected) {
            return false;
        }
        
        int startaddress; 
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                startaddress = UPB_PROGRAM_ADDRESS;
                break;
            case PID_STM32F4XX:
                
                startaddress = UPB_PROGRAM_ADDRESS;
                break;

            default:
                return false;
        }
       
        /* Send GO command to start executing at the given address */
        if(!sendCmd(CMD_GO)) {
            return false;
        }
        /* send args to bootloader */
        byte[] temp = new byte[] {
            (byte)(((startaddress & 0xff000000L) >> 24)),
            (byte)(((startaddress & 0xff0000L) >> 16)),
            (byte)(((startaddress & 0xff00L) >> 8)),
            (byte)(((startaddress & 0xffL)))
        };
        if(!sendData(temp)) {
            errorOccured(CMD_GO, String.format("Can not start application at address 0x%08X", startaddress));
            return false;
        }

        return true;
    }
    
    /**
     * Sends ERASE with the single argument byte 0xFF; because sendData complements single bytes,
     * the bytes on the wire are FF 00.
     */
    public boolean eraseFlash() {
        if(!connected) {
            return false;
        }
        
        if(!sendCmd(CMD_ERASE)) {
            return false;
        }

        // sendData reports nothing itself, so this caller adds the error report.
        if(!sendData(new byte[] {(byte)0xff})) {
            errorOccured(CMD_ERASE, "Wrong argument.");
            return false;
        }

        return true;
    }
    
    /**
     * Sends EXTENDED ERASE with two argument bytes, 0xFF 0xFF; sendData starts the checksum at
     * 0x00 for multi-byte data, so the bytes on the wire are FF FF 00.
     */
    public boolean extEraseFlash() {
        if(!connected) {
            return false;
        }
        
        //Send Extended Erase command
        if(!sendCmd(CMD_EXT_ERASE)) {
            return false;
        }

        //Send 0xffff as argument - erase whole flash
        if(!sendData(new byte[] {(byte)0xff, (byte)0xff})) {
            errorOccured(CMD_EXT_ERASE, "Wrong argument.");
            return false;
        }

        return true;
    }

    /**
     * Runs READ as three acknowledged steps (command, address with checksum, then length minus one
     * with its complement) and then reads exactly length raw bytes with no trailing ACK. Any
     * failed step gives null.
     */
    private byte[] readBlock(int address, int length) {
        try {
            /* send read command */
            if(!sendCmd(CMD_READ)) {
                return null;
            }
            
            /* send args to bootloader */
            byte[] temp = new byte[] {
                (byte)(((address & 0xff000000L) >> 24)),
                (byte)(((address & 0xff0000L) >> 16)),
                (byte)(((address & 0xff00L) >> 8)),
                (byte)(((address & 0xffL)))
            };
            // Only the low eight bits of length - 1 are sent, so callers keep length between 1 and
            // 256; a length of 256 is sent as FF 00.
            if(!sendData(temp)) {
                errorOccured(CMD_READ, "Wrong argument.");
                return null;
            }
            
            /* send length of reading -1, max 256 bytes */
            if(!sendData(new byte[] {(byte)((length - 1) & 0xff)})) {
                errorOccured(CMD_READ, "Wrong argument.");
                return null;
            }

            /* read back data */
            byte[] data = new byte[length];
            // Each read blocks until a byte arrives or the port's read times out.
            for(int i = 0; i < length; i++) {
                data[i] = (byte)port.getInputStream().read();
            }
            
            return data;
        } catch(IOException ex) {
            errorOccured(CMD_READ, "UART I/O error.");
            return null;
        }
    }
    
    /**
     * Runs WRITE by sending the command and the checksummed address, then N = length - 1, the data
     * bytes and a single XOR checksum over N and the data. It succeeds only if the reply is ACK.
     */
    private boolean writeBlock(int address, byte[] data, int offset, int length) {
        int recv;

        try {
            /* catch some errors in this side too */
            if((length < 1) || (length > 256)) {
                // This range check comes before anything is sent, so a bad length leaves the
                // bootloader untouched and is not reported to the listener.
                return false;
            }
            
            /* send write command */
            if(!sendCmd(CMD_WRITE)) {
                return false;
            }
            
            /* send args to bootloader */
            byte[] temp = new byte[] {
                (byte)(((address & 0xff000000L) >> 24)),
                (byte)(((address & 0xff0000L) >> 16)),
                (byte)(((address & 0xff00L) >> 8)),
                (byte)(((address & 0xffL)))
            };
            if(!sendData(temp)) {
                errorOccured(CMD_WRITE, "Wrong argument.");
                return false;
            }

            /* send number of bytes to be written minus one */
            port.getOutputStream().write(length - 1);

            /* prepare checksum and send bytes */
            byte checksum = (byte)(length - 1);
            // For example, length 2 with data 12 34 sends 01 12 34 followed by the checksum 27,
            // because 01 ^ 12 ^ 34 = 27.
            for(int i = 0; i < length; i++) {
                port.getOutputStream().write(data[offset + i]);
                checksum ^= data[offset + i];
            }

            /* finally send the checksum byte */
            port.getOutputStream().write(checksum);

            /* read response */
            while(port.getInputStream().available() == 0);
            // The loop above polls available() with no sleep and no time limit, so this read
            // happens only once a byte has arrived.
            recv = port.getInputStream().read();
            if(recv != ANS_ACK) {
                errorOccured(CMD_WRITE, "Error during flash write or checksum is incorret.");
                return false;
            }

        } catch(IOException ex) {
            errorOccured(CMD_WRITE, "UART I/O error.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends a command, returning true on ACK. If the bootloader NACKs, the method sends one zero
     * byte, repeats the command and accepts a later ACK. It rejects codes missing from
     * supportedCmd once that list is known, and it reports only unsupported codes and I/O errors.
     */
    private boolean sendCmd(int cmd) {
        /* catch bootloader side errors */
        if(supportedCmd != null) {
            // All codes in this class are below 0x80, so comparing the signed stored byte with the
            // int code matches correctly.
            boolean supported = false;
            for(int i = 0; i < supportedCmd.length; i++) {
                if(supportedCmd[i] == cmd) {
                    supported = true;
                    break;
                }
            }
            
            if(!supported) {
                errorOccured(cmd, "Command not supported.");
                return false;
            }
        }
        
        // For example, READ 0x11 is sent as 11 EE, the code followed by its bitwise complement.
        try {
        /* send command in the following format: { 0x11, 0xEE } */
            port.getOutputStream().write(new byte[] {(byte)cmd, (byte)(cmd ^ 0xff)});

            /* try to read response from bootloader */
            int recv = port.getInputStream().read();
            
            // Any first reply other than ACK or NACK, including -1 from a read timeout, gives
            // false without reporting an error.
            if(recv == ANS_ACK) {
                return true;
            } else if(recv == ANS_NACK) {
                /* On NACK, send a ZERO byte to the bootloader... */
                port.getOutputStream().write(new byte[] {0x00});
                
                /* ...then send actual command */
                port.getOutputStream().write(new byte[] {(byte)cmd, (byte)(cmd ^ 0xff)});
                
                /* and wait for response */
                try {
                    // The pause is 20000 / baud ms in integer arithmetic: 2 ms at 9600 baud, and 0
                    // ms at 115200, where it has no effect.
                    Thread.sleep((1000 * 20) / port.getBaudRate());
                } catch(InterruptedException ex) {}
                while(port.getInputStream().available() == 0);
                // Reads at most 11 bytes from the burst and keeps only the last one, so the retry
                // succeeds only if that last byte is ACK.
                int i = 11;
                while(port.getInputStream().available() > 0) {
                    recv = port.getInputStream().read();
                    i--;
                    if(i == 0) {
                        break;
                    }
                }
                
                if(recv == ANS_ACK) {
                    return true;
                }
                
                return false;
            } else {
                return false;
            }
        } catch(IOException ex) {
            errorOccured(cmd, "UART I/O error.");
            return false;
        }
    }
    
    /**
     * Sends the data followed by one checksum byte, then waits for any reply and requires ACK. It
     * does not report failures itself, so callers pass them to errorOccured.
     */
    private boolean sendData(byte[] data) {
        /* Send data to bootloader followed by an XOR checksum, then wait for ACK */
        byte[] temp = new byte[data.length + 1];
        
        // Multi-byte data gets a checksum that starts at 0x00, while a single byte starts at 0xFF,
        // which gives its complement. For example, 0F goes out as 0F F0. An empty array falls into
        // the else branch and sends only FF.
        if(data.length > 1) {
            temp[data.length] = 0x00;
        } else {
            /* a single data byte is followed by its complement */
            temp[data.length] = (byte)0xff;
        }
            
        for(int i = 0; i < data.length; i++) {
            temp[i] = data[i];
            temp[data.length] ^= data[i];
        }
        
        try {
            // The data and checksum go out in a single write.
            port.getOutputStream().write(temp);
            while(port.getInputStream().available() == 0);
            int recv = port.getInputStream().read();
            if(recv != ANS_ACK) {
                return false;
            }
        } catch(IOException ex) {
            return false;
        }
        
        return true;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    public int getVersion() {
        return version;
    }
    
    /**
     * Prints the high and low nibbles of the version byte in hex, separated by a dot: 0x31 gives
     * "3.1" and 0xA2 gives "a.2".
     */
    public String getFormattedVersion() {
        return String.format("%01x.%01x", (version & 0xf0) >> 4, version & 0xf);
    }
    
    public int getProductID() {
        return productID;
    }
    
    /**
     * Names the device from the product ID read by connect; before connect it is 0, which is
     * reported as unknown.
     */
    public String getFormattedProductID() {
        // IDs whose bits 8 to 10 are not 0x400 are reported as unknown with all four hex digits,
        // for example "Unknown MCU (0x0312)".
        if((productID & 0x700) != 0x400) {
            return String.format("Unknown MCU (0x%04X)", productID);
        }
        
        // Any other 0x4xx ID not matched below, such as 0x0420, falls to the STM32F100 name.
        switch(productID & 0x7ff) {
            case PID_STM32F2XX:
                
                return "STM32F2XX Device";
            case PID_STM32F4XX:
                
                return "STM32F4XX Device";
            default:

                return "STM32F100 Device";
        }
    }
    
    /**
     * Close the serial port.
     */
    public void close() {
        // port keeps its reference after closing; since connected is cleared, a later connect
        // opens the port again.
        if(port != null) {
            port.close();
        }
        connected = false;
    }
    
    /**
     * Sends nothing when there is no listener, and codes outside the switch produce no message.
     * details carries the specific cause and is null for a plain NACK on GET or GETID.
     */
    private void errorOccured(int cmd, String details) {
        if(listener == null) return;
        
        switch(cmd) {
            case CMD_ENTERDFU:
                
                listener.transferFailed("UART DFU: Not acknowledge received for ENTERDFU command.", details);
                break;
            case CMD_GET:
                
                listener.transferFailed("UART DFU: Not acknowledge received for GET command.", details);
                break;
            case CMD_GO:
                
                listener.transferFailed("UART DFU: Not acknowledge received for GO command.", details);
                break;
            case CMD_WRITE:
                
                listener.transferFailed("UART DFU: Not acknowledge received for WRITE command.", details);
                break;
            case CMD_READ:
                
                listener.transferFailed("UART DFU: Not acknowledge received for READ command.", details);
                break;
            case CMD_GETID:
                
                listener.transferFailed("UART DFU: Not acknowledge received for GETID command.", details);
                break;
            case CMD_ERASE:
                
                listener.transferFailed("UART DFU: Not acknowledge received for ERASE command.", details);
                break;
            case CMD_EXT_ERASE:
                
                listener.transferFailed("UART DFU: Not acknowledge received for EXTERASE command.", details);
                break;
        }
    }
}
