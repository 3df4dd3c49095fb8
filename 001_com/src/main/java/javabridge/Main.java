/*
 * Starts an RMI bridge: it resolves the local canonical host name, polls pgrep for a vtsk process,
 * decides whether the authenticator should be exported, then creates a registry on port 6483 and
 * starts the remote objects on it. The user.authentication system property is the shared state: it
 * is set to disable by the mfg_enable.mfg check or on Linux, and read after RemoteVTSKImpl.start
 * to decide whether to bind the authenticator. The key store path under the temp directory is
 * passed to RemoteVTSKImpl.start, and that file is deleted at the end of main if it exists.
 */
package javabridge;

import com.sun.deg.sunvts.agent.RemoteVTSKAuthenticatorImpl;
import com.sun.deg.sunvts.agent.RemoteVTSKImpl;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;

public class Main {

  public static void main(String[] args) {
    String hostName =null;
    Registry registry;
    //Default Port 6483
    int portNumber = 6483;
    try{
      InetAddress localhost = InetAddress.getLocalHost();
      // The canonical name becomes part of both RMI object names, so if it cannot be resolved
      // nothing is bound and the process exits with -1.
      hostName = localhost.getCanonicalHostName();

      System.out.println("Determined '" + hostName + "' as the " + "host " +
	  "name/IP address to bind the VTSK Java " + "Bridge on.");

    }catch(UnknownHostException he){
      System.out.println("Failed to automatically determine the host name/IP " +
                         "address to bind the VTSK Java Bridge on.");
      System.exit(-1);
    }

    Runtime rt = Runtime.getRuntime();
    System.out.println("Checking to see if VTSK is running");
    byte[] buffer=new byte[1];
    int bytesread=0;
    int count=0;
    try{
      // Polls at most ten times. The loop stops as soon as pgrep writes any byte to stdout (a
      // match) or to stderr (pgrep failed). Otherwise it sleeps one second, so if no process is
      // found the bridge waits about ten seconds and then exits with status 1.
      while(bytesread<=0){
        if(count++ < 10){
          System.out.println(".");
          Process p = rt.exec("pgrep vtsk");
          InputStream is = p.getInputStream();
          bytesread = is.read(buffer);
          if (bytesread > 0){
            System.out.println(" VTSK found!");
          }else{
            is = p.getErrorStream();
            bytesread = is.read(buffer);
            if (bytesread > 0){
              System.out.println("Could not determine if VTSK is running! " +
                  "Trying to connect...");
            }else{
              Thread.sleep(1000);
            }
          }
          p.destroy();
        }else{
          System.out.println("VTSK not Found. VTSK Java Bridge quiting...");
          System.exit(1);
        }
      }
    }catch(Exception e){
      System.out.println("Failed to automatically determine if the  VTSK " +
         "process is runnning. Starting JavaBridge...");
    }

    String binDirName = System.getProperty("user.dir");

    // The trailing separator is stripped so that endsWith and lastIndexOf see the last path
    // element; e.g. /opt/usr/sunvts/bin/ becomes /opt/usr/sunvts/bin, its parent is
    // /opt/usr/sunvts, and the file checked is /opt/usr/sunvts/lib/conf/mfg_enable.mfg.
    if(binDirName.endsWith(File.separator)){
      binDirName = binDirName.substring(0, binDirName.length() - 1);
    }

    String binDirPathEnd = File.separator + "usr" + File.separator + "sunvts" +
                                  File.separator + "bin";

    if(binDirName.endsWith(binDirPathEnd)){
      String sunvtsDirName = binDirName.substring(0,
                                      binDirName.lastIndexOf(File.separator));
      String mfgFileName =  sunvtsDirName + File.separator + "lib" +
          File.separator + "conf" + File.separator + "mfg_enable.mfg";

      File mfgFile = new File(mfgFileName);

      if(mfgFile.exists()){
        System.setProperty("user.authentication", "disable");
      }
    }

    // disable Login screen for Linux
    String os = System.getProperty("os.name");
    if ("Linux".equalsIgnoreCase(os)) {
      System.setProperty("user.authentication", "disable");
    }

    String tmpDir = System.getProperty("java.io.tmpdir");
    if(tmpDir == null){
      tmpDir = File.separator + "tmp";
    }
    String keyStoreFileName = tmpDir + File.separator + "VTSK_Internal";

    try{
      // Create and start the RMI Registry
      registry=LocateRegistry.createRegistry(portNumber);
      String objectName = "//" + hostName + "/RemoteVTSK";
      RemoteVTSKImpl.start(objectName, registry, keyStoreFileName);

      String userAuthentication = System.getProperty("user.authentication");
      // If the property is unset, authentication stays on, so the authenticator is bound in the
      // same registry as RemoteVTSK.
      if(userAuthentication == null || !userAuthentication.equalsIgnoreCase("disable")){
        // Bind the Remote object to the Java Bridge Registry
        objectName="//" + hostName + "/RemoteVTSKAuthenticator";
        RemoteVTSKAuthenticatorImpl.start(objectName,registry);
      }
    }catch(ExportException she){
      String errMsg = she.getMessage();
      System.out.println("\nA javabridge instance may already be running.");
      System.out.println(errMsg.substring(0, errMsg.indexOf(";")) + "\n");
    }
    catch (Exception e){
      e.printStackTrace();
    }

    // This runs after either catch as well, so the key store file is removed whether or not
    // startup succeeded.
    File keyStoreFile = new File(keyStoreFileName);
    if(keyStoreFile.exists()){
      keyStoreFile.delete();
    }
  }

}
