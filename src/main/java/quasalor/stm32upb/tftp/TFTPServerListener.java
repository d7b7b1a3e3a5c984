package quasalor.stm32upb.tftp;

public interface TFTPServerListener
{   
    // event when a listener has a write request for a specifid fileInfo
    void writeRequestForFile(String fileName);
    
    // event when a listener has a read request for a specifid fileInfo
    void readRequestForFile(String fileName);
}
