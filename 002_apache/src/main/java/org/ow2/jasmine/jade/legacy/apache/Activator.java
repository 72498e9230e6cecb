/*
 * Installs and removes a local Apache HTTP server for the OSGi bundle, driven by Configuration
 * Admin. start keeps the BundleContext and a LogService, then registers the object as a
 * ManagedService under a fixed PID. When updated later receives a configuration with "local.dir",
 * it copies the bundled tgz archive there, unpacks it with tar and deletes the archive. stop reads
 * the server's pid file, runs apachectl stop, sends TERM to that pid and deletes the install
 * directory. The shared fields dirLocal and dirInstall are set in updated and read by install and
 * removeApache, so the logger must be set by start before either runs.
 */
package org.ow2.jasmine.jade.legacy.apache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.objectweb.jasmine.jade.util.FileCmd;
import org.objectweb.jasmine.jade.util.JadeException;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * Bundle class for the ManagedService interface and the activation of the service
 * This service will handle the installation and the removal of the Apache HTTP server
 *
 */
public class Activator implements BundleActivator, ManagedService {
    
    /**
     * Put under "service.pid" in the registration properties, so Configuration Admin delivers the
     * configuration with this PID to updated.
     */
    private static final String PID = "org.ow2.jasmine.jade.wrapper.apache";
    
    /**
     * Last non-null configuration passed to updated; getDirLocal reads "local.dir" from it.
     */
    private Dictionary properties = null;
    
    private ServiceRegistration registration = null;
    
    private BundleContext context = null;
    
    private LogService logger = null;
    
    /**
     * Path from "local.dir", always ending in File.separator so file names can be appended
     * directly.
     */
    private String dirLocal = null;
    
    /**
     * dirLocal plus APACHE_DIR, e.g. "/opt/jade/" gives "/opt/jade/apache2/" on Unix; removeApache
     * builds the pid file path, the apachectl path and the deleted directory from it.
     */
    private String dirInstall = null;
    
    private static final String APACHE_DIR = new StringBuffer().append("apache2").append(File.separator).toString();
    
    private static final String APACHE_ARCHIVE = "apache-2.2.2.tgz";
    
    /**
     * Set from the result of install, so later configuration updates do not reinstall once it
     * succeeds; stop clears it.
     */
    private boolean started = false;

    public void start(BundleContext context) throws Exception {
        if (!started) {
            
            this.context = context;
            
            ServiceReference sr = context.getServiceReference(LogService.class.getName());
            // The service object is fetched once here and used for all later logging.
            logger = (LogService) context.getService(sr);
            
            // Registered last: Configuration Admin may call updated at once, from its own thread.
            registration = context.registerService(ManagedService.class.getName(), this, getDefaults());
        }
    }

    public void stop(BundleContext context) throws Exception {
        // Runs the whole stop-and-delete sequence before the flag is cleared.
        removeApache();
        started = false;
    }
    
    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        // Configuration Admin passes null while no configuration exists for the PID; nothing is
        // installed until a real one arrives.
        if (properties != null) {
            this.properties = properties;
            try {
                if (!started) {
                    dirLocal = getDirLocal();
                    dirInstall = new StringBuffer().append(dirLocal).append(APACHE_DIR).toString();
                    // install returns false on an IO or interrupt failure, leaving started false
                    // so the next update tries again.
                    started = install();
                }
            } catch (Exception e) {
                // Any other exception, e.g. a missing "local.dir", is only printed; no
                // ConfigurationException is thrown from here.
                e.printStackTrace();
            }
        }
    }
    
    private String getDirLocal() {
        String result = (String) properties.get("local.dir");
        // Example: "/tmp/jade" becomes "/tmp/jade/" on Unix; a value already ending in the
        // separator is kept as is.
        if (!(result.endsWith(File.separator))) {
            result = new StringBuffer().append(result).append(File.separator).toString();
        }
        
        return result;
    }
    
    /**
     * @return the default properties used to register the managed service
     */
    private Dictionary getDefaults(){
        Dictionary defaults = new Hashtable();
        defaults.put("service.pid", PID);
        return defaults;
    }
    
    
    /**
     * Copies the Apache archive from the bundle to the local dir and extracts it there.
     * @return true if the installation succeeded
     */
    private boolean install() {
        logger.log(LogService.LOG_INFO, new StringBuffer().append("The apache directory is localised on : ").append(dirLocal).toString());
        
        try {

            File dir = new File(dirLocal);
            // mkdir creates only the last path element, so the parent of local.dir must already
            // exist.
            if (!dir.exists()) {
                dir.mkdir();
            }
            
            File apacheArchive = new File(new StringBuffer().append(dirLocal).append(APACHE_ARCHIVE).toString());
            // An archive already present in the local dir is reused and the copy from the bundle
            // is skipped.
            if (!apacheArchive.exists()) {
                logger.log(LogService.LOG_INFO, new StringBuffer().append("copying the '").append(APACHE_ARCHIVE).append("' file to the local dir...").toString());
                URL url = context.getBundle().getResource(APACHE_ARCHIVE);
                logger.log(LogService.LOG_INFO, context.getBundle().getLocation());
                logger.log(LogService.LOG_INFO, url.getFile());
                BufferedInputStream fis = new BufferedInputStream(url.openConnection().getInputStream());
                FileOutputStream out = new FileOutputStream(apacheArchive);
                logger.log(LogService.LOG_INFO, new StringBuffer().append("available : ").append(fis.available()).toString());
                byte[] bytes = new byte[4096];
                int count;
                // Copies in 4096-byte chunks until read returns -1; each write uses only the count
                // bytes just read.
                while ((count = fis.read(bytes)) != -1) {
                    out.write(bytes, 0, count);
                }
                out.flush();
                fis.close();
                out.close();
                logger.log(LogService.LOG_INFO, "done");
            }
            
            Runtime r = Runtime.getRuntime();
            logger.log(LogService.LOG_INFO, new StringBuffer().append("extracting the '").append(APACHE_ARCHIVE).append("' in the local dir...").toString());
            logger.log(LogService.LOG_INFO, new StringBuffer().append("tar xf ").append(dirLocal).append(APACHE_ARCHIVE).append(" --directory=").append(dirLocal).toString());
            // Passing an argument array runs tar without a shell, so a dirLocal containing spaces
            // stays one argument.
            Process p = r.exec(new String[] {"tar", "xf", new StringBuffer().append(dirLocal).append(APACHE_ARCHIVE).toString(), new StringBuffer().append("--directory=").append(dirLocal).toString()});
            // Blocks until tar exits, so the archive is not deleted during extraction.
            p.waitFor();
            logger.log(LogService.LOG_INFO, "done");
            
            // The archive is removed after extraction, so a later install copies it from the
            // bundle again.
            apacheArchive.delete();
            
            return true;
            

        } catch (IOException e) {
            logger.log(LogService.LOG_ERROR, "failed", e);
            return false;
        } catch (InterruptedException e) {
            logger.log(LogService.LOG_ERROR, "failed", e);
            return false;
        }
    }

    private void removeApache() {
        
        
        String filename = new StringBuffer().append(dirInstall).append("logs").append(File.separator).append("httpd.pid").toString(); 
        logger.log(LogService.LOG_INFO, "stopping the Apache HTTP server...");
        try {
            // A JadeException from this check skips both stop steps and goes to the catch; the
            // finally block still deletes the directory.
            FileCmd.assertFileExists(filename);
            String s = null;
            try{
                BufferedReader br = new BufferedReader(new FileReader(filename));
                s = br.readLine();
            }catch(IOException e){
                logger.log(LogService.LOG_ERROR, "Error during read of the Apache pid file", e);
            }
            
            try {
                // apachectl stop is awaited first; if the pid line could not be read, s is null
                // and trim throws, which the catch below logs.
                Runtime.getRuntime().exec(new String[] {new StringBuffer().append(dirInstall).append("bin").append(File.separator).append("apachectl").toString(), "stop"}).waitFor();
                int pid = Integer.parseInt(s.trim());
                // Only a positive pid is signalled, since kill with 0 or a negative value targets
                // process groups.
                if (pid > 0) {
                    Runtime.getRuntime().exec(new String[] {"kill", "-TERM", String.valueOf(pid)});
                }
                logger.log(LogService.LOG_INFO, "done");
            } catch (Exception e) {
                logger.log(LogService.LOG_ERROR, "Error while stopping the Apache HTTP server", e);
            }
        } catch (JadeException e) {
            logger.log(LogService.LOG_ERROR, "Error while stopping the Apache HTTP server", e);
        } finally {
            logger.log(LogService.LOG_INFO, "deleting apache directory...");
            try {
                // Runs in finally, so the install directory is removed whether or not stopping the
                // server succeeded.
                Runtime.getRuntime().exec(new String[] {"rm", "-r", dirInstall}).waitFor();
                logger.log(LogService.LOG_INFO, "done");
            } catch (IOException e) {
                logger.log(LogService.LOG_ERROR, "Error while erasing the Apache HTTP server directory", e);
            } catch (InterruptedException e) {
                logger.log(LogService.LOG_ERROR, "Error while erasing the Apache HTTP server directory", e);
            }
        }
    }


}
