/*
 * Reverse-resolves an IP address string to a lowercase host name through InetAddress. A static
 * flag can turn lookups off, and in that case the input is returned unchanged and not lowercased.
 */
package com.calvodex.servicedesk.network.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

public class NetworkUtil 
{
    private static boolean enableDNS = true;
    private static Integer syncDNSName = new Integer(0);
    
    private static Logger logger = Logger.getLogger(NetworkUtil.class.getName());
    
    public static String getDNSName(String ipAddress) throws Exception {
        logger.entering("IpUtil", "getDNSName", ipAddress);
        if (!enableDNS) {
            return ipAddress;
        }
        String dnsName;
        try {
            if (System.getProperty("os.name").startsWith("Linux")) {
                // On Linux every lookup holds one shared static lock, so only one thread resolves
                // at a time. On other systems lookups run concurrently.
                synchronized (syncDNSName) {
                    InetAddress ip = InetAddress.getByName(ipAddress);
                    // When no reverse record exists, getHostName returns the address text itself,
                    // so no exception is thrown for that case.
                    dnsName = ip.getHostName().trim();
                }
            } else {
                InetAddress ip2 = InetAddress.getByName(ipAddress);
                dnsName = ip2.getHostName().trim();
            }
        } catch (UnknownHostException uhe) {
            // An unresolvable input falls back to itself; for example, "HOST-A" becomes "host-a"
            // after the lowercase step below.
            dnsName = ipAddress;
        }
        return dnsName.toLowerCase();
    }
    
}
